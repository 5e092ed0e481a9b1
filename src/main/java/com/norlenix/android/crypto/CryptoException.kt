package com.norlenix.android.crypto

/**
 * The single exception type CryptoEngine throws; its message says what failed.
 */
class CryptoException(message: String) : Exception(message)
