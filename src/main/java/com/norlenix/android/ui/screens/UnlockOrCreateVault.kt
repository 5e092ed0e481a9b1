/*
 * Returns true after creating a vault when none exists, or returns the unlock result for an
 * existing vault.
 */
package com.norlenix.android.ui.screens

import android.app.Application
import com.norlenix.android.crypto.VaultSession

internal class UnlockOrCreateVault(
    private val app: Application,
    private val masterPassword: String
) {
    suspend operator fun invoke(): Boolean {
        var ok = false
        // With no vault, a password of 7 characters or fewer creates nothing, and the method
        // returns false.
        if (!VaultSession.hasVault(app)) {
            // A new vault needs a master password of at least 8 characters.
            if (masterPassword.length >= 8) {
                VaultSession.createVault(app, masterPassword)
                ok = true
            }
        } else {
            ok = VaultSession.unlock(app, masterPassword)
        }
        return ok
    }
}
