/*
 * Runs each settings action end to end in MainActivity with the password in pw. openSettings goes
 * from the login screen to Settings, a test works there, and lockFromSettings goes back through
 * the vault list to the lock screen, so each helper must be called from its own starting screen.
 * Results are checked on screen and through QuickUnlock, BiometricKeyStore, SettingsPrefs,
 * AutofillKeyStore or VaultSession. The @Before step locks the session and closes the database, so
 * neither carries into the next test.
 */
package com.norlenix.android.settings

import androidx.biometric.BiometricPrompt
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norlenix.android.MainActivity
import com.norlenix.android.NorleNixApp
import com.norlenix.android.crypto.AutofillKeyStore
import com.norlenix.android.crypto.BiometricKeyStore
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.ui.screens.VaultViewModel
import com.norlenix.android.util.LocaleHelper
import com.norlenix.android.util.QuickUnlock
import com.norlenix.android.util.SettingsPrefs
import com.norlenix.android.vault.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.AndroidKeyStoreStub

/**
 * Each settings job from the vault list. The biometric sensor is Robolectric's: its shadows report it
 * present (their default), and ShadowBiometricPrompt answers the system prompt that androidx.biometric starts,
 * so the app's own prompt callback runs (success, failure, error) as on a device. Its result carries no crypto
 * object, so BiometricHelper hands on the cipher it started the prompt with.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {
    companion object {
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreStub.install()
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Master password every test submits first; changeMasterPassword switches to battery staple
     * within that test.
     */
    private val pw = "correct horse"

    // The previous test's activity is gone by now, so its database closes safely.
    @Before fun clean() { VaultSession.lock(); NorleNixDatabase.closeInstance() }

    /**
     * Starts on the login screen. Zacznij bezpiecznie shows the vault list after unlock, and the
     * Zmień hasło główne row shows the settings screen has loaded.
     */
    private fun openSettings() {
        rule.submitPassword(pw)
        rule.waitFor("Zacznij bezpiecznie")
        rule.icon("Ustawienia")
        rule.waitFor("Zmień hasło główne")
    }

    /**
     * Goes Settings → Back → vault list → Zablokuj. loginText is what the lock screen shows: the
     * password field's label by default, or Wpisz PIN while PIN unlock is on, as in pinUnlock.
     */
    private fun lockFromSettings(loginText: String = "Hasło główne") {
        rule.icon("Wstecz")
        rule.waitFor("Zacznij bezpiecznie")
        rule.icon("Zablokuj")
        rule.waitFor(loginText)
    }

    /**
     * Presses one key per character, so "1234" presses 1, 2, 3 and 4 in that order. waitForIdle
     * lets the screen act on the last digit before the caller's next waitFor.
     */
    private fun pin(digits: String) { digits.forEach { rule.press("$it") }; rule.waitForIdle() }

    @Test
    fun changeMasterPassword() {
        openSettings()
        rule.tap("Zmień hasło główne")
        rule.type("Obecne hasło", "wrong horse")
        rule.type("Nowe hasło", "battery staple")
        rule.click("Zapisz")
        rule.waitFor("Nie udało się zmienić hasła głównego")
        rule.type("Obecne hasło", pw)
        rule.click("Zapisz")
        rule.waitFor("Hasło główne zmienione")
        rule.onNodeWithText("Obecne hasło").assertDoesNotExist()
        // The message covers the unlock button of the small screen until it goes.
        rule.waitGone("Hasło główne zmienione")
        lockFromSettings()
        // The old password is now refused and only the new one unlocks, so the stored vault was
        // rewritten.
        rule.submitPassword(pw)
        rule.waitFor("Błędne hasło")
        rule.submitPassword("battery staple")
        rule.waitFor("Zacznij bezpiecznie")
    }

    @Test
    fun autoLockAndClipboardPersistAcrossRestart() {
        openSettings()
        // Row labels carry the current value: 5 min and 30 s before, then 15 min and 60 s after
        // picking in each dialog and confirming with OK.
        rule.tap("Automatyczna blokada: 5 min")
        rule.click("15")
        rule.click("OK")
        rule.waitFor("Automatyczna blokada: 15 min")
        rule.tap("Czyszczenie schowka: 30 s")
        rule.click("60")
        rule.click("OK")
        rule.waitFor("Czyszczenie schowka: 60 s")
        // Restart: the activity ends, the process state goes, the app starts again and a new activity opens.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // Locking, closing the database and putting autoLockMinutes back to 5 drops the in-memory
        // copies, so the 15 min seen after restart has to come from stored settings.
        VaultSession.lock(); NorleNixDatabase.closeInstance(); VaultViewModel.autoLockMinutes = 5
        // Runs the application's start-up again on the same application object, as a new process
        // would.
        ApplicationProvider.getApplicationContext<NorleNixApp>().onCreate()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            rule.onNodeWithText("Automatyczna blokada: 15 min").assertExists()
            rule.onNodeWithText("Czyszczenie schowka: 60 s").assertExists()
        }
    }

    @Test
    fun switchLanguageAndOpenAbout() {
        openSettings()
        rule.tap("O aplikacji")
        rule.waitFor("Wersja 1.0")
        rule.icon("Wstecz")
        // English re-renders Settings, including the export note and the auto-lock value. It also
        // changes what LocaleHelper.tSync returns for a key read outside Compose.
        rule.tap("English")
        rule.waitFor("Change master password")
        rule.onNodeWithText("Unencrypted JSON file – keep it safe").assertExists()
        rule.onNodeWithText("Auto-lock: 5 min").assertExists()
        assertEquals("Wrong password", LocaleHelper.tSync("login_wrong_password"))
        rule.icon("Back")
        rule.waitFor("Start safely")
        rule.icon("Settings")
        rule.tap("Polski")
        rule.waitFor("Zmień hasło główne")
    }

    @Test
    fun pinUnlock() {
        openSettings()
        rule.tap("Odblokowanie PIN-em")
        rule.waitFor("Nowy PIN"); pin("1234")
        rule.waitFor("Powtórz PIN"); pin("1234")
        rule.waitFor("Zmień PIN")
        lockFromSettings("Wpisz PIN")
        pin("9999")
        rule.waitFor("Błędny PIN")
        // One wrong PIN uses one of the five attempts, leaving 4.
        assertEquals(4, QuickUnlock.getRemainingAttempts(rule.activity))
        pin("1234")
        rule.waitFor("Zacznij bezpiecznie")

        rule.icon("Ustawienia")
        // Changing the PIN asks for the current PIN, then the new one twice. After that only 5678
        // is tried, and it unlocks.
        rule.tap("Zmień PIN")
        rule.waitFor("Obecny PIN"); pin("1234")
        rule.waitFor("Nowy PIN"); pin("5678")
        rule.waitFor("Powtórz PIN"); pin("5678")
        rule.waitGone("Powtórz PIN")
        lockFromSettings("Wpisz PIN")
        pin("5678")
        rule.waitFor("Zacznij bezpiecznie")

        rule.icon("Ustawienia")
        rule.tap("Odblokowanie PIN-em")
        // Turning PIN unlock off needs the OK of a confirmation. Afterwards the Zmień PIN row goes
        // and QuickUnlock reports it disabled.
        rule.click("OK")
        rule.waitGone("Zmień PIN")
        assertFalse(QuickUnlock.isEnabled(rule.activity))
    }

    @Test
    fun biometricUnlock() {
        openSettings()
        rule.tap("Odblokowanie biometryczne")
        // Lets the tap start the prompt session that ShadowBiometricPrompt then answers as the
        // current one.
        rule.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
        rule.onNodeWithText("Odblokowanie biometryczne").assertIsOn()
        assertTrue(BiometricKeyStore.isEnabled(rule.activity))

        lockFromSettings()
        rule.tap("Odblokuj biometrią")
        rule.waitForIdle()
        // A failed match followed by a user cancel must leave the vault locked on the password
        // screen. A fresh tap then starts a new prompt whose success unlocks.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "Anulowano")
        rule.waitForIdle()
        assertFalse(VaultSession.isUnlocked())
        rule.onNodeWithText("Hasło główne").assertExists()
        rule.tap("Odblokuj biometrią")
        rule.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitFor("Zacznij bezpiecznie")
    }

    @Test
    fun alwaysUnlockedAutofill() {
        openSettings()
        rule.tap("Autouzupełnianie bez odblokowania")
        rule.onNodeWithText("Autouzupełnianie bez odblokowania").assertIsOn()
        assertTrue(SettingsPrefs.isAlwaysUnlockedAutofill(rule.activity))
        // Turning it on wraps the session's current data key so it unwraps to the same bytes.
        // Turning it off removes it, so unwrap gives null.
        assertArrayEquals(VaultSession.currentDataKey(), AutofillKeyStore.unwrapDataKey(rule.activity))
        rule.tap("Autouzupełnianie bez odblokowania")
        rule.onNodeWithText("Autouzupełnianie bez odblokowania").assertIsOff()
        assertFalse(SettingsPrefs.isAlwaysUnlockedAutofill(rule.activity))
        assertNull(AutofillKeyStore.unwrapDataKey(rule.activity))
    }
}
