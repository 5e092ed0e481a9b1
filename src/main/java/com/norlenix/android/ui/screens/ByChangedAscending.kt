/*
 * Orders entries by their changed value, in ascending natural order.
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.model.Entry
import java.util.Comparator

class ByChangedAscending : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry) = compareValues(
        a.changed,
        b.changed
    )
}
