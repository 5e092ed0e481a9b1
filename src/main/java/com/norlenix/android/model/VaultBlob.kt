/*
 * Holds a vault blob's KDF settings, salts and Wrap values; saltR, wrapR and aead may be null,
 * unlike every other field.
 */
package com.norlenix.android.model

import com.google.gson.annotations.SerializedName

/**
 * mem defaults to 64 * 1024 * 1024 = 67,108,864 bytes, and updatedAt defaults to the construction
 * time in epoch milliseconds.
 */
data class VaultBlob(
    val v: Int = 2,                       // blob format version
    val kdf: String = "argon2id",         // KDF algorithm
    val aead: String? = null,
    val ops: Int = 3,                     // KDF iterations
    val mem: Int = 64 * 1024 * 1024,      // KDF memory in bytes
    @SerializedName("saltM") val saltM: String = "",
    @SerializedName("wrapM") val wrapM: Wrap = Wrap(),
    @SerializedName("saltR") val saltR: String? = null,
    @SerializedName("wrapR") val wrapR: Wrap? = null,
    val data: Wrap = Wrap(),
    val updatedAt: Long = System.currentTimeMillis()
)
