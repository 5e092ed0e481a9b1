/*
 * Flags. The composables are shown in a plain ComponentActivity made by Robolectric.buildActivity, which needs no
 * manifest entry (createComposeRule's ActivityScenario would, and the one manifest Robolectric reads is the app's),
 * found by createEmptyComposeRule; the Settings row goes through MainActivity from the app's start.
 * Native graphics draw the Italian vector into a bitmap so its colours can be read.
 */
package com.norlenix.android.flags

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import com.norlenix.android.MainActivity
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.ui.components.FlagImage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import rallelio.Flag
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlagsTest {
    companion object {
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreStub.install()
    }

    @get:Rule val compose = createEmptyComposeRule()

    @After fun lock() = VaultSession.lock()

    @Test
    fun settingsLanguageRowShowsEachLanguageWithItsFlag() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Hasło główne").performTextInput("master-pass")
            compose.onNodeWithText("Odblokuj").performClick()
            compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Ustawienia").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Ustawienia").performClick()
            compose.onNode(hasContentDescription("Flag pl") and hasText("Polski")).assertExists()
            compose.onNode(hasContentDescription("Flag gb") and hasText("English")).assertExists()
        }
    }

    @Test
    fun flagImageAndFlagShowTheVectorNothingOrThePlaceholder() {
        val size = DpSize(21.dp, 15.dp)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Column { FlagImage("de"); FlagImage("PL"); FlagImage("xx"); Flag("IT", RectangleShape, size); Flag("QQ", RectangleShape, size) }
        }
        compose.onNodeWithContentDescription("Flag de").assertExists()
        compose.onNodeWithContentDescription("Flag PL").assertExists()
        // "xx" draws nothing, so only de, PL and IT have an image; QQ has the placeholder's mark.
        compose.onAllNodesWithContentDescription("Flag", substring = true).assertCountEquals(3)
        compose.onNodeWithText("?").assertExists()
        // captureToImage waits for a frame Robolectric never commits, so the window is drawn into a bitmap.
        val italy = compose.onNodeWithContentDescription("Flag IT").fetchSemanticsNode().boundsInWindow
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        // Green, white and red bands from left to right.
        val (left, middle, right) = listOf(1f, 3f, 5f).map { bitmap.getPixel((italy.left + italy.width * it / 6).toInt(), italy.center.y.toInt()) }
        assertTrue(Color.green(left) > Color.red(left) && Color.red(middle) > 230 && Color.green(middle) > 230 && Color.red(right) > Color.green(right))
    }

    @Test
    fun regionNameIsTheIsoCodeAndOnlyForIsoCountries() {
        assertEquals("GB", Flag("GB").regionName)
        assertNull(Flag("EU").regionName)
    }
}
