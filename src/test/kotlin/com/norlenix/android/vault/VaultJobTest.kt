package com.norlenix.android.vault

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.norlenix.android.MainActivity
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.ui.screens.VaultViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 3: create the vault on first run, unlock it, lock it by hand, by idle time and in the background. */
@RunWith(RobolectricTestRunner::class)
class VaultJobTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() { VaultSession.lock(); NorleNixDatabase.closeInstance() }

    private fun submit(password: String) {
        rule.onNodeWithText("Hasło główne").performTextClearance()
        rule.onNodeWithText("Hasło główne").performTextInput(password)
        rule.onNodeWithText("Odblokuj").performScrollTo().performClick()
    }

    private fun waitFor(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun cycle(state: Lifecycle.State) {
        rule.activityRule.scenario.moveToState(state)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    @Test
    fun createUnlockLockAndAutoLock() {
        val vm = ViewModelProvider(rule.activity)[VaultViewModel::class.java]
        submit("abcde")
        waitFor("Hasło musi mieć co najmniej 8 znaków")
        assertFalse(VaultSession.hasVault(rule.activity))

        submit("correct horse")
        waitFor("Zacznij bezpiecznie")
        assertTrue(VaultSession.hasVault(rule.activity))
        vm.addEntry("Bank", login = "jan", password = "s3cret!")
        waitFor("Bank")

        rule.onNodeWithContentDescription("Zablokuj").performClick()
        waitFor("Hasło główne")
        rule.onNodeWithText("Pierwsze uruchomienie", substring = true).assertDoesNotExist()
        submit("wrong horse")
        waitFor("Błędne hasło")
        assertFalse(VaultSession.isUnlocked())
        submit("correct horse")
        waitFor("Bank")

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
        waitFor("Hasło główne")
        assertFalse(VaultSession.isUnlocked())

        // Timeout 0: going to the background locks.
        submit("correct horse")
        waitFor("Bank")
        VaultViewModel.autoLockMinutes = 0
        cycle(Lifecycle.State.CREATED)
        waitFor("Hasło główne")
        assertFalse(VaultSession.isUnlocked())
    }
}
