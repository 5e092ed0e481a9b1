package com.norlenix.android.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Copies text to the clipboard and, after a delay on the main looper, clears it only if the
 * clipboard still holds that same text. The single handler field is shared by every call. Each
 * copy cancels any clear still pending from an earlier copy, so only the latest timer runs, and
 * cancel stops that timer without touching the clipboard.
 */
object ClipboardCleaner {
    private var handler: Handler? = null

    /** Copia texto com auto-clear após delayMs (default 30s).
     *  O clipboard só é limpo se o conteúdo não mudou desde a cópia. */
    fun copyWithAutoClear(context: Context, text: String, label: String = "norleNix", delayMs: Long = 30_000) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        scheduleClear(context, delayMs, text)
    }

    private fun scheduleClear(context: Context, delayMs: Long, originalText: String) {
        // A null token removes every callback this handler has queued, which is the earlier
        // pending clear.
        handler?.removeCallbacksAndMessages(null)
        handler = Handler(Looper.getMainLooper())
        handler?.postDelayed({
            // Any exception thrown while reading or writing the clipboard is swallowed inside the
            // delayed task.
            try {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val current = clipboard.primaryClip
                if (current != null && current.itemCount > 0) {
                    val currentText = current.getItemAt(0).text?.toString()
                    // Comparing against the copied text keeps a later copy, made here or in
                    // another app, from being wiped. A null or empty clip is left alone.
                    if (currentText == originalText) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
                    }
                }
            } catch (_: Exception) {
                // ignore
            }
        }, delayMs)
    }

    fun cancel() {
        handler?.removeCallbacksAndMessages(null)
    }
}
