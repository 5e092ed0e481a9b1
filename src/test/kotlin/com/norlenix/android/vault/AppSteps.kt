package com.norlenix.android.vault

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.norlenix.android.MainActivity

// Steps through the app's screens, shared by the UI tests.
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun AppRule.waitFor(text: String) = waitUntil(30_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.waitGone(text: String) = waitUntil(30_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

// A row on a scrolling screen: scrolled into view first.
fun AppRule.tap(text: String) { onNodeWithText(text).performScrollTo().performClick() }

fun AppRule.click(text: String) { onNodeWithText(text).performClick() }

// A key of a PIN pad: the login screen's scrolls, a dialog's does not.
fun AppRule.press(text: String) { onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick() }

fun AppRule.icon(description: String) { onNodeWithContentDescription(description).performClick() }

fun AppRule.type(label: String, text: String) {
    onNodeWithText(label).performTextClearance()
    onNodeWithText(label).performTextInput(text)
}

// Password on the login screen; a first run creates the vault with it.
fun AppRule.submitPassword(password: String) {
    type("Hasło główne", password)
    tap("Odblokuj")
}
