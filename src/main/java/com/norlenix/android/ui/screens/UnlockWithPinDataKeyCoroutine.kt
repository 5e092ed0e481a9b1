package com.norlenix.android.ui.screens

import android.content.Context
import com.norlenix.android.util.QuickUnlock
import kotlinx.coroutines.CoroutineScope

internal class UnlockWithPinDataKeyCoroutine(
    private val context: Context,
    private val pin: String
) {
    /**
     * Returns the data key from QuickUnlock for this PIN, or null.
     */
    suspend operator fun invoke(scope: CoroutineScope): ByteArray? {
        return QuickUnlock.verifyAndDecrypt(context, pin)
    }
}
