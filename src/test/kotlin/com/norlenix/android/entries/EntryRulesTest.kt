/*
 * Checks, without the UI, the rules the entries flow depends on. VaultViewModel's filtering is
 * driven by writing entries straight into its state and reading filteredEntries after each search,
 * folder or sort change. Password generation is sampled repeatedly against character sets, TOTP
 * against fixed time vectors, and card numbers against Luhn and brand detection. CSV and JSON
 * export are checked by importing into fresh in-memory repositories and comparing extraData.
 */
package com.norlenix.android.entries

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.norlenix.android.crypto.TotpGenerator
import com.norlenix.android.data.VaultRepository
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.model.CardData
import com.norlenix.android.model.CustomFieldDef
import com.norlenix.android.model.Entry
import com.norlenix.android.model.IdentityData
import com.norlenix.android.model.NoteData
import com.norlenix.android.model.toJson
import com.norlenix.android.ui.screens.SortMode
import com.norlenix.android.ui.screens.VaultViewModel
import com.norlenix.android.util.CardUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the entries job rests on: search, folder filter and sort; TOTP; card checks; export/import of extraData. */
@RunWith(RobolectricTestRunner::class)
class EntryRulesTest {

    @Test
    fun filterEntriesSearchesFiltersAndSorts() {
        val vm = VaultViewModel(ApplicationProvider.getApplicationContext())
        // Entries are written into the state directly, so no repository or database takes part in
        // filtering.
        vm._uiState.value = vm._uiState.value.copy(entries = listOf(
            Entry(id = 1, name = "alfa", login = "ala@poczta.pl", tags = listOf("praca"), folderId = 1, changed = "2024-03-01"),
            Entry(id = 2, name = "Beta", customFields = listOf(CustomFieldDef(name = "Kod bramy", value = "4455")), changed = "2024-01-15"),
            Entry(id = 3, name = "gamma", type = "card", folderId = 1, changed = "2024-02-10",
                cardData = CardData(cardholderName = "Ewa Zielińska", cardNumber = "4111111111111111")),
            Entry(id = 4, name = "Delta", type = "identity", changed = "2023-12-31",
                identityData = IdentityData(firstName = "Anna", lastName = "Nowak")),
        ))
        // Each call applies a new query and reads the filtered names at once, so earlier queries
        // do not carry over.
        fun names(query: String): List<String> { vm.updateSearch(query); return vm.filteredEntries.value.map { it.name } }

        // Names sort ignoring case.
        assertEquals(listOf("alfa", "Beta", "Delta", "gamma"), names(""))
        // Login, tag, custom field name and value, card holder and full name, all ignoring case.
        assertEquals(listOf("alfa"), names("ALA@"))
        assertEquals(listOf("alfa"), names("praca"))
        assertEquals(listOf("Beta"), names("bramy"))
        assertEquals(listOf("Beta"), names("4455"))
        assertEquals(listOf("gamma"), names("zielińska"))
        // The search matches the identity's first and last names joined with a space.
        assertEquals(listOf("Delta"), names("anna nowak"))

        vm.selectFolder(1)
        // The folder filter keeps only entries with folderId 1, and the search is applied within
        // that filter.
        assertEquals(listOf("alfa", "gamma"), names(""))
        assertEquals(listOf("alfa"), names("praca"))
        // Folder 0 clears the filter: all four names come back below.
        vm.selectFolder(0)

        vm.setSortMode(SortMode.NAME_DESC)
        assertEquals(listOf("gamma", "Delta", "Beta", "alfa"), names(""))
        vm.setSortMode(SortMode.CHANGED_DESC)
        // The changed values are ISO dates, so comparing them as text also orders them in time.
        assertEquals(listOf("alfa", "gamma", "Beta", "Delta"), names(""))
        vm.setSortMode(SortMode.CHANGED_ASC)
        assertEquals(listOf("Delta", "Beta", "gamma", "alfa"), names(""))
    }

    @Test
    fun generatePasswordKeepsLengthAndSets() {
        val vm = VaultViewModel(ApplicationProvider.getApplicationContext())
        // The sets leave out I, O, l, 0 and 1; only the 8-character run checks that every
        // character comes from the first three.
        val sets = listOf("ABCDEFGHJKLMNPQRSTUVWXYZ", "abcdefghijkmnopqrstuvwxyz", "23456789", "!@#\$%^&*-_=+?")
        fun uses(p: String) = sets.map { set -> p.any { it in set } }
        // Generation is random, so each shape is sampled 20 times.
        repeat(20) {
            vm.generatePassword().let { assertEquals(20, it.length); assertEquals(listOf(true, true, true, true), uses(it)) }
            vm.generatePassword(64, true).let { assertEquals(64, it.length); assertEquals(listOf(true, true, true, true), uses(it)) }
            vm.generatePassword(8, false).let { p -> assertEquals(8, p.length); assertEquals(listOf(true, true, true, false), uses(p))
                assertTrue(p.all { c -> sets.take(3).any { c in it } }) }
        }
    }

    @Test
    fun totpMatchesRfc6238Vectors() {
        // RFC 6238 appendix B, SHA1 key "12345678901234567890", last six of the eight digits.
        val secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
        val vectors = mapOf(59L to "287082", 1111111109L to "081804", 1111111111L to "050471",
            1234567890L to "005924", 2000000000L to "279037", 20000000000L to "353130")
        // Vector times are in seconds and generateCode takes milliseconds, hence the factor of
        // 1000.
        vectors.forEach { (seconds, code) -> assertEquals("t=$seconds", code, TotpGenerator.generateCode(secret, seconds * 1000)) }
        // Spaces and lower case are accepted; a character outside Base32 is not.
        assertEquals("287082", TotpGenerator.generateCode(secret.lowercase().chunked(4).joinToString(" "), 59_000))
        assertTrue(TotpGenerator.isValidSecret("JBFHX9CSUMMI2IFV"))
        assertFalse(TotpGenerator.isValidSecret("JBRUF4RFHVWA9RB8"))
        assertFalse(TotpGenerator.isValidSecret(""))
        // A secret containing '-' yields null rather than a code.
        assertNull(TotpGenerator.generateCode("JBSW-Y3DP"))
    }

    @Test
    fun luhnAndBrand() {
        // The first number shows that spaces are accepted; jcb is checked with two prefixes.
        val brands = mapOf("4111 1111 1111 1111" to "visa", "5555555555554444" to "mastercard", "378282246310005" to "amex",
            "6011111111111117" to "discover", "30569309025904" to "diners", "3530111333300000" to "jcb", "3566002020360505" to "jcb")
        brands.forEach { (number, brand) ->
            assertTrue(number, CardUtils.isValidLuhn(number))
            assertEquals(number, brand, CardUtils.detectBrand(number))
        }
        assertFalse(CardUtils.isValidLuhn("4111111111111112"))
        // Under 13 digits never passes, even with a valid check digit.
        assertFalse(CardUtils.isValidLuhn("424242424242"))
        // An unknown prefix gives an empty brand, not null.
        assertEquals("", CardUtils.detectBrand("9999"))
    }

    @Test
    fun extraDataSurvivesCsvAndJsonRoundTrip() = runBlocking {
        // Each call builds an empty in-memory database, so the two imports cannot see each other's
        // rows.
        fun repo() = VaultRepository(Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), NorleNixDatabase::class.java)
            .allowMainThreadQueries().build())
        val source = repo()
        // The card and the note have neither login nor password: all they hold is in extraData.
        val card = CardData("Jan \"JK\" Kowalski", "4111111111111111", "12", "30", "123", "", "visa").toJson()
        val identity = IdentityData(firstName = "Anna", lastName = "Nowak", email = "anna@przyklad.pl", city = "Gdańsk, Oliwa").toJson()
        val note = NoteData("Kody: 111, 222").toJson()
        source.addEntry("Karta", type = "card", extraData = card)
        source.addEntry("Anna Nowak", login = "anna@przyklad.pl", type = "identity", extraData = identity)
        source.addEntry("Kody", notes = "Kody: 111, 222", type = "note", extraData = note)
        val expected = mapOf("Karta" to card, "Anna Nowak" to identity, "Kody" to note)

        for ((format, copy) in listOf(
            "csv" to repo().also { it.importFromCsv(source.exportToCsv()) },
            "json" to repo().also { it.importFromJson(source.exportToJson()) },
        )) {
            // Rows are matched by name, and extraData must come back as exactly the same JSON
            // string.
            val imported = copy.entryDao.getAllEntriesOnce().associate { it.name to it.extraData }
            assertEquals(format, expected, imported)
        }
    }
}
