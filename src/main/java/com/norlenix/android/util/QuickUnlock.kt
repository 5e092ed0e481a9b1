package com.norlenix.android.util

import android.content.Context
import android.util.Base64
import com.norlenix.android.crypto.CryptoEngine
import com.norlenix.android.model.Wrap
import com.google.gson.Gson

/**
 * PIN unlock: the data key is wrapped under a key derived from the PIN and kept in
 * SharedPreferences. After MAX_ATTEMPTS wrong PINs in a row the PIN is disabled.
 */
object QuickUnlock {
    private const val PREFS = "norlenix_quick_unlock"
    private const val KEY_SALT = "salt"
    private const val KEY_WRAP = "wrap"
    private const val KEY_ATTEMPTS = "attempts"
    private const val MAX_ATTEMPTS = 5

    private val gson = Gson()

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).contains(KEY_WRAP)

    fun enable(context: Context, pin: String, dataKey: ByteArray) {
        val engine = CryptoEngine()
        val salt = engine.randomSalt()
        val kek = engine.deriveKey(pin, salt)
        try {
            prefs(context).edit()
                .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_WRAP, gson.toJson(engine.wrapDataKey(dataKey, kek)))
                .putInt(KEY_ATTEMPTS, MAX_ATTEMPTS)
                .apply()
        } finally {
            kek.fill(0)
        }
    }

    fun disable(context: Context) {
        prefs(context).edit().clear().apply()
    }

    fun getRemainingAttempts(context: Context): Int = prefs(context).getInt(KEY_ATTEMPTS, MAX_ATTEMPTS)

    /**
     * The data key for a right PIN, which also resets the attempts. A wrong PIN gives null and
     * uses up one attempt; the last one disables the PIN.
     */
    fun verifyAndDecrypt(context: Context, pin: String): ByteArray? {
        val prefs = prefs(context)
        val salt = prefs.getString(KEY_SALT, null) ?: return null
        val wrap = prefs.getString(KEY_WRAP, null) ?: return null
        val engine = CryptoEngine()
        return try {
            val kek = engine.deriveKey(pin, Base64.decode(salt, Base64.NO_WRAP))
            try {
                engine.unwrapDataKey(gson.fromJson(wrap, Wrap::class.java), kek)
            } finally {
                kek.fill(0)
            }.also { prefs.edit().putInt(KEY_ATTEMPTS, MAX_ATTEMPTS).apply() }
        } catch (e: Exception) {
            val left = getRemainingAttempts(context) - 1
            if (left <= 0) disable(context) else prefs.edit().putInt(KEY_ATTEMPTS, left).apply()
            null
        }
    }
}
