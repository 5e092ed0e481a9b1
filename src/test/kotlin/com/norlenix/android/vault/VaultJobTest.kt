package com.norlenix.android.vault

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.norlenix.android.MainActivity
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.ui.screens.VaultViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Before
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Create the vault on first run, unlock it, lock it by hand, by idle time and in the background. */
@RunWith(RobolectricTestRunner::class)
class VaultJobTest {
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    // The previous test's activity is gone by now, so its database closes safely.
    @Before fun clean() { VaultSession.lock(); NorleNixDatabase.closeInstance() }

    private fun cycle(state: Lifecycle.State) {
        rule.activityRule.scenario.moveToState(state)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    @Test
    fun createUnlockLockAndAutoLock() {
        val vm = ViewModelProvider(rule.activity)[VaultViewModel::class.java]
        rule.submitPassword("abcde")
        rule.waitFor("Hasło musi mieć co najmniej 8 znaków")
        assertFalse(VaultSession.hasVault(rule.activity))

        rule.submitPassword("correct horse")
        rule.waitFor("Zacznij bezpiecznie")
        assertTrue(VaultSession.hasVault(rule.activity))
        vm.addEntry("Bank", login = "jan", password = "s3cret!")
        rule.waitFor("Bank")

        rule.icon("Zablokuj")
        rule.waitFor("Hasło główne")
        rule.onNodeWithText("Pierwsze uruchomienie", substring = true).assertDoesNotExist()
        rule.submitPassword("wrong horse")
        rule.waitFor("Błędne hasło")
        assertFalse(VaultSession.isUnlocked())
        rule.submitPassword("correct horse")
        rule.waitFor("Bank")

        // Idle under the limit: a resume keeps the vault open.
        VaultViewModel.autoLockMinutes = 1
        cycle(Lifecycle.State.STARTED)
        rule.onNodeWithText("Bank").assertExists()
        // The activity clock is the wall clock: stand in for two idle minutes by moving the last activity back.
        @Suppress("UNCHECKED_CAST")
        val last = VaultViewModel::class.java.getDeclaredField("_lastActivity").apply { isAccessible = true }
            .get(vm) as MutableStateFlow<Long>
        last.value -= 2 * 60_000
        cycle(Lifecycle.State.STARTED)
        rule.waitFor("Hasło główne")
        assertFalse(VaultSession.isUnlocked())

        // Timeout 0: going to the background locks.
        rule.submitPassword("correct horse")
        rule.waitFor("Bank")
        VaultViewModel.autoLockMinutes = 0
        cycle(Lifecycle.State.CREATED)
        rule.waitFor("Hasło główne")
        assertFalse(VaultSession.isUnlocked())
    }
}
