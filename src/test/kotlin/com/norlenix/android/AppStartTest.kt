package com.norlenix.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts on a fresh install and shows the first-run login screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallShowsLoginScreen() {
        rule.onNodeWithText("Hasło główne").assertExists()
        rule.onNodeWithText("Odblokuj").assertExists()
    }
}
