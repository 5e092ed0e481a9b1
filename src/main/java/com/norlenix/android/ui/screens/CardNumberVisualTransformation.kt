package com.norlenix.android.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Shows a card number in groups of 4 with a space between groups ("4111111111111111" shows as
 * "4111 1111 1111 1111"). Every character counts as typed, so the mapping holds for non-digits too.
 */
object CardNumberVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val out = raw.chunked(4).joinToString(" ")
        // A space follows every 4th character except the last, so original offset o has o / 4
        // spaces before it (clamped at the end) and transformed offset t has t / 5.
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int) = minOf(offset + offset / 4, out.length)
            override fun transformedToOriginal(offset: Int) = minOf(offset - offset / 5, raw.length)
        }
        return TransformedText(AnnotatedString(out), mapping)
    }
}
