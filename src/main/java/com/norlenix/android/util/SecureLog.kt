package com.norlenix.android.util

import android.util.Log

/**
 * The app's one logging entry point; forwards to android.util.Log.
 */
object SecureLog {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
