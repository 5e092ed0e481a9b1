/*
 * Each getter reads SharedPreferences on every call and keeps no copy of its own. Each setter uses
 * apply(), which updates the in-memory preferences at once and writes to disk in the background.
 * So a getter called right after a setter already returns the new value.
 */
package com.norlenix.android.util

import android.content.Context

/**
 * App settings in plain SharedPreferences. Defaults: auto-lock 5 minutes, clipboard clear 30
 * seconds, always-unlocked autofill off, language "pl".
 */
object SettingsPrefs {
    private const val PREFS = "norlenix_settings"
    /**
     * These key strings are what is stored on the device, so renaming one makes earlier saved
     * values unreadable and the default comes back.
     */
    private const val KEY_AUTOLOCK = "autolock_minutes"
    private const val KEY_CLIPBOARD = "clipboard_seconds"
    private const val KEY_ALWAYS_UNLOCKED = "always_unlocked_autofill"
    private const val KEY_LANGUAGE = "language"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * No range is checked on read or write, so any stored Long comes back unchanged.
     */
    fun getAutoLockMinutes(context: Context): Long = prefs(context).getLong(KEY_AUTOLOCK, 5L)

    fun setAutoLockMinutes(context: Context, minutes: Long) {
        prefs(context).edit().putLong(KEY_AUTOLOCK, minutes).apply()
    }

    fun getClipboardSeconds(context: Context): Int = prefs(context).getInt(KEY_CLIPBOARD, 30)

    fun setClipboardSeconds(context: Context, seconds: Int) {
        prefs(context).edit().putInt(KEY_CLIPBOARD, seconds).apply()
    }

    fun isAlwaysUnlockedAutofill(context: Context): Boolean = prefs(context).getBoolean(KEY_ALWAYS_UNLOCKED, false)

    fun setAlwaysUnlockedAutofill(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ALWAYS_UNLOCKED, enabled).apply()
    }

    /**
     * Kotlin types getString as String?, so the elvis repeats "pl" to give a non-null result.
     */
    fun getLanguage(context: Context): String = prefs(context).getString(KEY_LANGUAGE, "pl") ?: "pl"

    fun setLanguage(context: Context, lang: String) {
        prefs(context).edit().putString(KEY_LANGUAGE, lang).apply()
    }
}
