/*
 * Calls QuickUnlock.verifyAndDecrypt with one context and PIN, and returns its byte array, which
 * may be null.
 */
package com.norlenix.android.ui.screens

import android.content.Context
import com.norlenix.android.util.QuickUnlock

internal class PinDataKeyLookup(
    private val context: Context,
    private val pin: String
) {
    suspend operator fun invoke(): ByteArray? {
        return QuickUnlock.verifyAndDecrypt(context, pin)
    }
}
