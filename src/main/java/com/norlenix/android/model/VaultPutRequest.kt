/*
 * Pairs a vault payload string with a base revision number; neither field has a default.
 */
package com.norlenix.android.model

data class VaultPutRequest(
    val payload: String,
    val baseRevision: Int
)
