/*
 * Orders entries Z to A by name, case-insensitively; swapping a and b reverses the order.
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.model.Entry
import java.util.Comparator

class ByNameDescending : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry) = compareValues(
        b.name.lowercase(),
        a.name.lowercase()
    )
}
