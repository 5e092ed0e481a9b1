/*
 * With neither field set, the payload is null and the revision is 0.
 */
package com.norlenix.android.model

data class VaultResponse(
    val payload: String? = null,
    val revision: Int = 0
)
