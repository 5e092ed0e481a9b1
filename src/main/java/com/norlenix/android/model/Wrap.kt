/*
 * Pairs two strings, n and c, both defaulting to empty, so Wrap() is blank.
 */
package com.norlenix.android.model

data class Wrap(
    val n: String = "",
    val c: String = ""
)
