package com.norlenix.android.crypto

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.norlenix.android.util.LocaleHelper

class BiometricHelper(private val context: Context) {

    // True when the device has a strong biometric enrolled and ready.
    fun isBiometricAvailable(): Boolean =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Shows the biometric prompt for the given crypto object. onSuccess gets the authenticated
     * crypto object; onError gets the system's error text (cancel included). A single failed
     * try is left to the prompt.
     */
    fun authenticateForCrypto(
        activity: FragmentActivity,
        crypto: BiometricPrompt.CryptoObject,
        onSuccess: (BiometricPrompt.CryptoObject) -> Unit,
        onError: (String) -> Unit
    ) {
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(context),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess(result.cryptoObject ?: crypto)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    onError(errString.toString())
                }
            }
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(LocaleHelper.tSync("biometric_title"))
            .setSubtitle(LocaleHelper.tSync("biometric_subtitle"))
            .setNegativeButtonText(LocaleHelper.tSync("biometric_cancel"))
            .build()
        prompt.authenticate(info, crypto)
    }
}
