/*
 * Orders entries by their changed value, newest first, because it compares b against a.
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.model.Entry
import java.util.Comparator

class ByChangedDescending : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry) = compareValues(
        b.changed,
        a.changed
    )
}
