/*
 * Checks the unlock helpers directly against the application context with no UI: QuickUnlock's PIN
 * counter, the BiometricKeyStore and AutofillKeyStore wraps of one data key, and VaultSession's
 * master password change. JUnit builds a new instance per test, so each test wraps its own key
 * from CryptoEngine.randomKey.
 */
package com.norlenix.android.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.norlenix.android.crypto.AutofillKeyStore
import com.norlenix.android.crypto.BiometricKeyStore
import com.norlenix.android.crypto.CryptoEngine
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.util.QuickUnlock
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStub

/** PIN attempts, the three key wraps and a master password change that keeps the data key. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    companion object {
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreStub.install()
    }

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val engine = CryptoEngine()
    private val key = engine.randomKey()

    /**
     * There are five attempts in all. A wrong PIN leaves 4; the right one returns the key and
     * resets the count to 5; four more wrong ones leave PIN unlock on with 1 attempt left.
     */
    @Test
    fun pinAttemptsRunOutAndARightPinResetsThem() {
        QuickUnlock.enable(ctx, "1234", key)
        assertNull(QuickUnlock.verifyAndDecrypt(ctx, "0000"))
        assertEquals(4, QuickUnlock.getRemainingAttempts(ctx))
        assertArrayEquals(key, QuickUnlock.verifyAndDecrypt(ctx, "1234"))
        assertEquals(5, QuickUnlock.getRemainingAttempts(ctx))
        repeat(4) { assertNull(QuickUnlock.verifyAndDecrypt(ctx, "0000")) }
        assertTrue(QuickUnlock.isEnabled(ctx))
        // The fifth wrong PIN in a row turns PIN unlock off; the right one no longer opens.
        assertNull(QuickUnlock.verifyAndDecrypt(ctx, "0000"))
        assertFalse(QuickUnlock.isEnabled(ctx))
        assertNull(QuickUnlock.verifyAndDecrypt(ctx, "1234"))
    }

    @Test
    fun deviceKeyWrapsRoundTrip() {
        // The prompt would authenticate these ciphers; the stand-in key store needs none.
        BiometricKeyStore.finishEnable(ctx, key, BiometricKeyStore.encryptCipher())
        // After finishEnable a decrypt cipher exists, and finishUnlock with it returns the same
        // key bytes. After disable there is no cipher to start from.
        assertArrayEquals(key, BiometricKeyStore.finishUnlock(ctx, BiometricKeyStore.decryptCipher(ctx)!!))
        BiometricKeyStore.disable(ctx)
        assertFalse(BiometricKeyStore.isEnabled(ctx))
        assertNull(BiometricKeyStore.decryptCipher(ctx))

        // The autofill wrap is made and read back with no cipher step.
        AutofillKeyStore.enable(ctx, key)
        assertArrayEquals(key, AutofillKeyStore.unwrapDataKey(ctx))
        AutofillKeyStore.disable(ctx)
        assertNull(AutofillKeyStore.unwrapDataKey(ctx))
    }

    @Test
    fun changingTheMasterPasswordKeepsTheDataKeyAndTheItems() {
        val (blob, dataKey) = engine.createVaultBlobWithKey("old horse", """[{"name":"Bank"}]""")
        VaultSession.importBlob(ctx, blob)
        assertFalse(VaultSession.changeMasterPassword(ctx, "wrong horse", "new horse"))
        // A refused change writes nothing: the exported blob is still the imported one.
        assertEquals(blob, VaultSession.exportBlob(ctx))
        assertTrue(VaultSession.changeMasterPassword(ctx, "old horse", "new horse"))
        val changed = VaultSession.exportBlob(ctx)!!
        // The right change re-wraps the same data key under the new password. The items still
        // decrypt, and the old password no longer verifies.
        assertArrayEquals(dataKey, engine.unlockDataKey(changed, "new horse"))
        assertEquals("Bank", engine.openVault(changed, "new horse").second!!.single()["name"])
        assertFalse(VaultSession.verifyPassword(ctx, "old horse"))
    }
}
