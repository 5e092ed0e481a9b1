/*
 * Drives the whole app under Robolectric to check export and import end to end: unlock through the
 * login field, open Settings, confirm an export with the master password, then read the shared
 * file back through the content resolver. The order-0 rule wraps the Compose rule, so it locks the
 * session and closes the database before each test's MainActivity is launched, and the After hook
 * locks again. Every wait goes through `until`, which idles the main looper before each check, so
 * results posted by background work become visible to the assertions.
 */
package com.norlenix.android.transfer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import com.norlenix.android.MainActivity
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.ui.screens.VaultViewModel
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub

/** Export and import from the app's start: Settings rows, the password dialog, the share sheet, the file picker. */
@RunWith(RobolectricTestRunner::class)
class ExportImportTest {
    companion object {
        /**
         * Runs once per class, before any test's activity exists, so the stub is in place before
         * the app first touches the keystore.
         */
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreStub.install()
    }

    // Each test has its own Application, but singletons live on in the JVM: lifecycle's view-model factory keeps
    // the first Application it got, Room and the session theirs. Drop them before the activity starts.
    @get:Rule(order = 0) val freshProcess = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Order 0 makes this the outer rule: this body runs before the order-1 Compose
                // rule launches the activity, so the activity gets fresh instances.
                VaultSession.lock(); NorleNixDatabase.closeInstance()
                base.evaluate()
            }
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, so it always reads the current test's activity.
     */
    private val app get() = rule.activity.application

    @After fun lock() = VaultSession.lock()

    // Android creates the manifest's startup provider (it starts WorkManager) with the process; Robolectric does not.
    private fun startProviders() =
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.norlenix.android.androidx-startup")

    /**
     * onNode needs exactly one match, so this assumes the login screen shows a single text field;
     * the settings icon appearing marks the unlocked screen.
     */
    private fun unlock(): VaultViewModel {
        rule.onNode(hasSetTextAction()).performTextInput("master-pass-1")
        rule.onNodeWithText("Odblokuj").performClick()
        until { rule.onAllNodes(hasContentDescription("Ustawienia")).fetchSemanticsNodes().isNotEmpty() }
        return ViewModelProvider(rule.activity)[VaultViewModel::class.java]
    }

    private fun openSettings() = rule.onNodeWithContentDescription("Ustawienia").performClick()

    // Background work posts to the main looper, which runs only while the test idles it.
    private fun until(condition: () -> Boolean) = rule.waitUntil(60_000) { rule.waitForIdle(); condition() }

    /**
     * Counts matches instead of asserting on one node, so it neither fails while the text is
     * absent nor when several nodes show it.
     */
    private fun waitForText(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun export(row: String, password: String) {
        // The row's own click action: the last message's snackbar may cover the row.
        rule.onNodeWithText(row).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.onNode(hasSetTextAction()).performTextInput(password)
        rule.onNodeWithText("OK").performClick()
    }

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call returns the
     * next start and none is seen twice.
     */
    private fun nextShared(): Intent {
        var started: Intent? = null
        until { started = shadowOf(app).nextStartedActivity; started != null }
        return started!!
    }

    @Test
    fun exportSharesFileThatCleanupWipes() {
        // WorkManager must be running before an export enqueues its cleanup work.
        startProviders()
        val vm = unlock()
        // The comma and quote in this password make the later checks cover JSON escaping
        // (backslash before the quote) and CSV quoting (field quoted, quote doubled).
        vm.addEntry("Bank", login = "jan", password = "p,a\"ss")
        vm.addEntry("Poczta", login = "ala@poczta.invalid", password = "tajne2")
        waitForText("Bank")
        waitForText("Poczta")
        openSettings()
        val exportDir = File(app.cacheDir, "norlenix_exports")

        export("Eksport JSON", "wrong-pass")
        waitForText("Błędne hasło")
        assertNull(shadowOf(app).nextStartedActivity)
        // listFiles returns null when the directory does not exist, so both no directory and an
        // empty one pass.
        assertTrue(exportDir.listFiles().isNullOrEmpty())

        export("Eksport JSON", "master-pass-1")
        val chooser = nextShared()
        waitForText("Plik JSON gotowy")
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/json", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.norlenix.android.fileprovider", uri.authority)
        val json = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        // In Kotlin source "p,a\\\"ss" is p,a\"ss, the password with its quote escaped as JSON
        // requires.
        assertTrue(json.contains("\"Bank\"") && json.contains("p,a\\\"ss") && json.contains("tajne2"))

        export("Eksport CSV", "master-pass-1")
        val csvUri = nextShared().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val csv = app.contentResolver.openInputStream(csvUri)!!.bufferedReader().readText()
        // Columns run name, type, login, password: the password is quoted for its comma and its
        // inner quote becomes two.
        assertTrue(csv.contains("Bank,password,jan,\"p,a\"\"ss\""))

        // WorkManager holds one cleanup per file; running it overwrites the file (seen through a second name) and deletes it.
        val file = exportDir.listFiles()!!.first { it.name.endsWith(".json") }
        // A hard link shares the file's data, so it still reads those bytes after the original
        // name is deleted.
        val blocks = File(app.cacheDir, "blocks").toPath().also { Files.createLink(it, file.toPath()) }
        val wm = WorkManager.getInstance(app)
        // The unique work name is built from the file name; single() fails unless exactly one
        // cleanup is registered for it.
        val work = wm.getWorkInfosForUniqueWork("norlenix_export_cleanup_${file.name}").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // The two-minute delay is skipped: WorkManager's processor runs the queued work now.
        val impl = WorkManagerImpl.getInstance(app)
        // Generation 0 names the work as first enqueued; startWork on WorkManager's task thread
        // starts it without waiting out its delay.
        impl.workTaskExecutor.executeOnTaskThread { impl.processor.startWork(StartStopToken(WorkGenerationalId(work.id.toString(), 0))) }
        until { wm.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertFalse(file.exists())
        // Same length as the JSON and every byte zero: the file was overwritten in place before
        // the delete.
        assertTrue(Files.readAllBytes(blocks).let { it.size == json.toByteArray().size && it.all { b -> b == 0.toByte() } })
    }

    @Test
    fun importAddsEntriesFromPickedFiles() {
        unlock()
        openSettings()
        val dir = app.filesDir
        val csv = File(dir, "other.csv").apply {
            // A header of synonyms; the second row's name holds a comma, so it is quoted, and its
            // website is empty. Two entries are expected.
            writeText("Title,Username,Pass,Website\nForum,kot,haslo1,forum.invalid/login\n\"Sklep, nowy\",pies,haslo2,\n")
        }
        val json = File(dir, "other.json").apply {
            // The object-with-items form an export writes; one entry is expected.
            writeText("""{"items":[{"id":7,"name":"Wiki","type":"password","login":"ewa","password":"w1ki","url":"https://wiki.invalid","tags":["a"],"folderId":0}],"version":1}""")
        }
        // Whitespace only counts as an empty file.
        val empty = File(dir, "empty.csv").apply { writeText("  \n") }
        // 10,000,001 bytes, one past ten million, gives the too-large error.
        val large = File(dir, "large.csv").apply { writeText("x".repeat(10_000_001)) }

        fun pick(file: File) {
            rule.onNodeWithText("Importuj").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            // Takes the file picker's request; receiveResult hands the chosen URI back to the
            // activity as the picker would.
            val request = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        pick(csv)
        waitForText("Zaimportowano wpisy: 2")
        pick(json)
        waitForText("Zaimportowano wpisy: 1")
        pick(empty)
        waitForText("Błąd importu: empty file")
        pick(large)
        waitForText("Błąd importu: file too large")
        // A missing file's error carries the exception's text, which also includes the path, hence
        // the substring match.
        pick(File(dir, "missing.csv"))
        until { rule.onAllNodes(hasText("No such file", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // Back leaves Settings, so the entry list can show every imported name.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        listOf("Forum", "Sklep, nowy", "Wiki").forEach { waitForText(it) }
    }
}
