package com.norlenix.android.ui.screens

import android.app.Application
import com.norlenix.android.crypto.VaultSession
import kotlinx.coroutines.CoroutineScope

internal class UnlockWithPasswordOk(
    private val session: VaultSession,
    private val app: Application,
    private val masterPassword: String
) {
    /**
     * Returns true if a new vault was created or the existing one unlocked. A new vault with a
     * password under 8 characters returns false and creates nothing.
     */
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        var ok = false
        if (!session.hasVault(app)) {
            // A new vault needs a master password of at least 8 characters.
            if (masterPassword.length >= 8) {
                session.createVault(app, masterPassword)
                ok = true
            }
        } else {
            ok = session.unlock(app, masterPassword)
        }
        return ok
    }
}
