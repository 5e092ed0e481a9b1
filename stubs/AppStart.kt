// The start command's target, not a stand-in: runs the app under Robolectric with the key store stand-in and a
// local Nextcloud stand-in, and prints the first screen's text. mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.norlenix.android.MainActivity
import java.nio.file.Files
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The name does not end in Test, so surefire runs it only when asked with -Dtest=AppStart.
@RunWith(RobolectricTestRunner::class)
class AppStart {

    companion object {
        // Robolectric runs this before it creates NorleNixApp, whose start may already read encrypted settings.
        @BeforeClass
        @JvmStatic
        fun installKeyStore() {
            AndroidKeyStoreStub.install()
        }
    }

    // Launches MainActivity; the manifest's NorleNixApp has started before.
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val server = NextcloudStubServer("demo", "demo-app-password", Files.createTempDirectory("norlenix-icons").toFile())
        server.start()
        println("Nextcloud stand-in: ${server.baseUrl} (user demo, app password demo-app-password)")
        try {
            rule.waitForIdle()
            println("--- screen text ---")
            // A dialog or popup is a root of its own beside the activity's.
            rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
        } finally {
            server.stop()
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { println(it) }
        node.children.forEach { printTexts(it) }
    }
}
