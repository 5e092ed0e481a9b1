/*
 * Drives the whole entries flow through the Compose UI of MainActivity under Robolectric, in one
 * test whose steps depend on each other. It unlocks the vault, seeds a folder and a cached favicon
 * directly, adds a password, card, identity and note entry, then searches, filters, sorts, opens,
 * copies, edits and deletes them. The private helpers find nodes by text or content description
 * and fire semantics actions, waiting for idle after each click. Since list contents arrive
 * asynchronously, checks on them go through await or waitUntil rather than a single assertion.
 */
package com.norlenix.android.entries

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norlenix.android.MainActivity
import com.norlenix.android.crypto.TotpGenerator
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.local.FolderEntity
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.util.SettingsPrefs
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** From the first-run screen: add one entry of each type, find, filter, sort, open, copy, edit, delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class EntriesJobTest {
    /**
     * Launches MainActivity for each test and gives access to both the activity and the semantics
     * tree.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Locking first makes every test start from the master-password screen, whatever an earlier
     * test left behind.
     */
    @Before fun lockBefore() = VaultSession.lock()
    // The shared database instance would outlive this test's data folder.
    @After fun lockAfter() { VaultSession.lock(); NorleNixDatabase.closeInstance() }

    /**
     * Matches a text-input node that carries the given text, which for an empty field is its
     * label.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    // Clicks through the semantics action, so a control below the small test window still works.
    private fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick).also { rule.waitForIdle() }
    private fun icon(desc: String) = rule.onNodeWithContentDescription(desc).performSemanticsAction(SemanticsActions.OnClick).also { rule.waitForIdle() }
    /**
     * Unlike assertExists, this never throws, so it can serve as a polling condition and in
     * assertFalse.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 20 seconds, because saved entries reach the screen only after asynchronous
     * database work.
     */
    private fun await(text: String) = rule.waitUntil(20_000) { shows(text) }
    // Names of the list rows from top to bottom.
    private fun listed(vararg names: String): List<String> {
        rule.waitForIdle()
        // Names with no node are dropped, and the rest are ordered by the top edge of their first
        // match. Matching is exact, so after the rename "Bank" no longer matches "Bank PKO" and
        // drops out of the final list.
        return names.filter { shows(it) }
            .sortedBy { rule.onAllNodesWithText(it).onFirst().fetchSemanticsNode().boundsInRoot.top }
    }
    /**
     * Reads the text the field currently holds, which is how the generated password is captured.
     */
    private fun SemanticsNodeInteraction.input() = fetchSemanticsNode().config[SemanticsProperties.InputText].text

    @Test
    fun entriesFromAddToDelete() {
        val ctx = rule.activity.applicationContext
        field("Hasło główne").performTextInput("correct horse")
        click("Odblokuj")
        // Waits until the text shown after unlocking appears, before anything else is tapped.
        await("Zacznij bezpiecznie")
        // Nothing in the UI creates folders: one goes straight into the database.
        runBlocking { NorleNixDatabase.getInstance(ctx).folderDao().insertFolder(FolderEntity(name = "Praca")) }
        // Waits until the inserted folder is on screen, so that later clicks on "Praca" find a
        // node.
        await("Praca")
        // A cached icon for the entry's host, so no download is tried.
        File(ctx.filesDir, "favicons").mkdirs()
        // The file is named after the host of the address entered below.
        ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", File(ctx.filesDir, "favicons/bank.example.png"))

        // Password entry: generator, TOTP secret, folder, custom field, tags.
        click("Dodaj")
        field("Nazwa").performTextInput("Bank")
        field("Login (opcjonalnie)").performTextInput("jan.k")
        // The generator's dialog: defaults, then 8 without symbols, then 64 with them.
        fun generate(length: Float?, toggleSymbols: Boolean): String {
            icon("Generuj hasło")
            // A null length leaves the slider where it is; otherwise SetProgress moves it to the
            // given value.
            length?.let { l -> rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(l) } }
            // The toggle keeps its state between openings: the first toggle turns symbols off (8
            // alphanumeric characters), the second turns them back on (64 with every class).
            if (toggleSymbols) rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
            // The confirm button shares its text with the icon's description, so hasClickAction
            // picks the button.
            rule.onNode(hasText("Generuj hasło") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            return field("Hasło").input()
        }
        val symbol = Regex("[^A-Za-z0-9]")
        generate(null, false).let { assertEquals(20, it.length); assertTrue(symbol.containsMatchIn(it)) }
        generate(8f, true).let { assertEquals(8, it.length); assertTrue(it.matches(Regex("[A-Za-z0-9]+"))) }
        val generated = generate(64f, true).also { p -> assertEquals(64, p.length)
            assertTrue(listOf("[A-Z]", "[a-z]", "[0-9]", "[^A-Za-z0-9]").all { Regex(it).containsMatchIn(p) }) }
        field("Adres strony (opcjonalnie)").performTextInput("https://bank.example")
        field("Sekret TOTP (opcjonalnie)").performTextInput("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ")
        // Opens the folder picker from its current value and chooses the seeded folder.
        click("Bez folderu"); click("Praca")
        icon("Dodaj pole")
        field("Nazwa pola").performTextInput("Klient")
        field("Wartość").performTextInput("K-778899")
        field("Tagi").performTextInput("bank, osobiste")
        click("Zapisz")
        await("Bank")

        // Card: an invalid number shows the Luhn error and blocks saving.
        click("Dodaj"); click("Karta")
        field("Posiadacz karty").performTextInput("Jan Kowalski")
        // This number fails only on its check digit; the replacement with a final 1 passes.
        field("Numer karty").performTextInput("4111111111111112")
        rule.onNodeWithText("Nieprawidłowy numer karty").assertExists()
        rule.onNodeWithText("Zapisz").assertIsNotEnabled()
        field("Numer karty").performTextReplacement("4111111111111111")
        rule.onNodeWithText("Nieprawidłowy numer karty").assertDoesNotExist()
        // These values return on the detail screen as "12/30", with the number masked to its last
        // four digits.
        field("Miesiąc").performTextInput("12"); field("Rok").performTextInput("30"); field("CVV").performTextInput("123")
        click("Zapisz")
        await("Jan Kowalski")

        click("Dodaj"); click("Tożsamość")
        field("Imię").performTextInput("Anna"); field("Nazwisko").performTextInput("Nowak")
        field("E-mail").performTextInput("anna@przyklad.pl"); field("Miasto").performTextInput("Gdańsk")
        click("Zapisz")
        await("Anna Nowak")

        click("Dodaj"); click("Notatka")
        field("Tytuł").performTextInput("Kody zapasowe"); field("Treść notatki").performTextInput("111 222 333")
        click("Zapisz")
        await("Kody zapasowe")
        val all = arrayOf("Anna Nowak", "Bank", "Jan Kowalski", "Kody zapasowe")
        // With the default order the four names come out alphabetically.
        assertEquals(all.toList(), listed(*all))
        rule.onNodeWithText("0 słabych").assertExists()

        // Search by login, by custom field value; then clear it.
        icon("Szukaj")
        // While search is open, the search box is the only editable node.
        rule.onNode(hasSetTextAction()).performTextInput("jan.k")
        assertEquals(listOf("Bank"), listed(*all))
        // The lower-case fragment still finds the custom field value "K-778899", so the search
        // ignores case and matches substrings.
        rule.onNode(hasSetTextAction()).performTextReplacement("k-7788")
        assertEquals(listOf("Bank"), listed(*all))
        rule.onNode(hasSetTextAction()).performTextClearance()
        icon("Szukaj")

        // The folder chip narrows the list to the single entry saved in "Praca".
        click("Praca")
        assertEquals(listOf("Bank"), listed(*all))
        click("Wszystkie")
        // The sort option is labelled with the enum constant's name.
        icon("Sortuj"); click("NAME_DESC")
        assertEquals(all.reversed(), listed(*all))

        // Each type's detail shows its own fields.
        click("Jan Kowalski")
        rule.onNodeWithText("•••• 1111").assertExists(); rule.onNodeWithText("12/30").assertExists()
        icon("Wstecz")
        click("Anna Nowak")
        // Matches the exact rendered address text: the city followed by a comma and a space.
        rule.onNodeWithText("anna@przyklad.pl").assertExists(); rule.onNodeWithText("Gdańsk, ").assertExists()
        icon("Wstecz")
        click("Kody zapasowe")
        rule.onAllNodesWithText("111 222 333").fetchSemanticsNodes().isNotEmpty().let { check(it) }
        icon("Wstecz")

        click("Bank")
        // The password shows masked until its eye button is tapped.
        assertFalse(shows(generated))
        icon("Pokaż hasło")
        rule.onNodeWithText(generated).assertExists()
        rule.onNodeWithText("K-778899").assertExists()
        rule.onNodeWithText("osobiste").assertExists()
        // The cached favicon replaces the initials.
        rule.onNodeWithText("BA").assertDoesNotExist()
        val now = System.currentTimeMillis()
        // Codes for now and 30 seconds earlier are both accepted, in case a TOTP step ends between
        // rendering and this check; each is grouped in threes, e.g. "123456" becomes "123 456".
        val codes = listOf(now, now - 30_000).map { TotpGenerator.generateCode("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", it)!!.chunked(3).joinToString(" ") }
        check(codes.any { shows(it) }) { "no TOTP code of $codes" }

        // Copy the login; it clears itself after the configured seconds.
        SettingsPrefs.setClipboardSeconds(ctx, 5)
        click("jan.k")
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("jan.k", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Idling the main looper advances Robolectric's clock: after 4 of the 5 seconds the login
        // is still there, and after the fifth the clip holds an empty string rather than being
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("jan.k", clipboard.primaryClip!!.getItemAt(0).text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Edit: a password with '%' and '+' survives the edit and detail routes.
        icon("Edytuj")
        // The edit form opens with the entry's folder already selected.
        rule.onNodeWithText("Praca").assertExists()
        field("Nazwa").performTextReplacement("Bank PKO")
        field("Hasło").performTextReplacement("n%41+e w%")
        // Removes the only custom field, so "K-778899" must disappear after the save.
        icon("Usuń pole")
        click("Zapisz")
        await("Bank PKO")
        rule.waitUntil(10_000) { !shows("K-778899") }
        icon("Pokaż hasło")
        await("n%41+e w%")
        icon("Wstecz")
        // Reopening from the list reloads the entry, proving the password was stored and not just
        // kept on screen.
        click("Bank PKO")
        icon("Pokaż hasło")
        rule.onNodeWithText("n%41+e w%").assertExists()

        // Delete asks first; cancelling keeps the entry.
        icon("Usuń")
        // Cancelling the confirmation leaves the entry in place.
        click("Anuluj")
        rule.onNodeWithText("Bank PKO").assertExists()
        icon("Usuń")
        rule.onNodeWithText("Usunąć wpis?").assertExists()
        click("Usuń")
        await("Kody zapasowe")
        rule.waitUntil(10_000) { !shows("Bank PKO") }
        assertEquals(listOf("Kody zapasowe", "Jan Kowalski", "Anna Nowak"), listed(*all))
    }
}
