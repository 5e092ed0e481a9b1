/*
 * Returns whatever VaultSession.changeMasterPassword reports for the old and new password, passing
 * the context through.
 */
package com.norlenix.android.ui.screens

import android.content.Context
import com.norlenix.android.crypto.VaultSession

internal fun changeMasterPasswordOk(
    context: Context,
    oldPassword: String,
    newPassword: String
): Boolean {
    return VaultSession.changeMasterPassword(context, oldPassword, newPassword)
}
