/*
 * Orders entries A to Z by name, ignoring case by comparing lowercased copies.
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.model.Entry
import java.util.Comparator

class ByNameAscending : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry) = compareValues(
        a.name.lowercase(),
        b.name.lowercase()
    )
}
