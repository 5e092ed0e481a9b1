/*
 * Checks the repository's transfer rules without UI: a CSV export and re-import round trip, CSV
 * header mapping, the precedence of JSON login fields, and the cleanup's overwrite before delete.
 * Each test builds its repository on a fresh database, since the Before hook closes the singleton
 * first. entries() reads every row sorted by name, and row() flattens an entity into ten
 * comparable strings, with tags joined by ";" and folderId as text.
 */
package com.norlenix.android.transfer

import androidx.test.core.app.ApplicationProvider
import com.norlenix.android.data.VaultRepository
import com.norlenix.android.data.local.EntryEntity
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.util.ExportCleanupWorker
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules export and import rest on: CSV quoting and headers, JSON login fields, the cleanup's secure delete. */
@RunWith(RobolectricTestRunner::class)
class TransferRulesTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var repo: VaultRepository

    @Before fun open() { NorleNixDatabase.closeInstance(); repo = VaultRepository(NorleNixDatabase.getInstance(app)) }
    @After fun close() = NorleNixDatabase.closeInstance()

    private fun entries() = runBlocking { repo.entryDao.getAllEntriesOnce() }.sortedBy { it.name }
    /**
     * The entity id is left out, so rows compare equal after a re-import assigns new ids.
     */
    private fun EntryEntity.row() = listOf(name, type, login, password, url, notes, tags.joinToString(";"), totpSecret, "$folderId", extraData)

    @Test
    fun csvRoundTripKeepsCommasQuotesAndLineBreaks() = runBlocking {
        // Commas, quotes and a line break in name, password and notes all force CSV quoting; tags
        // and folder 3 check the remaining columns.
        repo.addEntry("Bank, PL", "jan", "a\"b,c", "https://bank.invalid", notes = "line 1\nline 2, \"quoted\"",
            tags = listOf("work", "money"), totpSecret = "JBSWY3DP", folderId = 3)
        repo.addEntry("Note", type = "note", password = "x", extraData = "{\"a\":1}")
        val before = entries().map { it.row() }
        val csv = repo.exportToCsv()
        // The table is emptied, so the import count and the row comparison see only what the CSV
        // brings back.
        repo.entryDao.deleteAll()
        assertEquals(2, repo.importFromCsv(csv))
        assertEquals(before, entries().map { it.row() })
    }

    @Test
    fun csvHeadersMapBySynonymOrElseByPosition() = runBlocking {
        // Synonyms in any order and case; "site" names both the entry and its address; rows without login
        // and password are skipped.
        repo.importFromCsv(" Site ,PWD,EMAIL,Comments,Labels,OTP,Group,Kind\nshop.invalid/cart,pw1,a@b.invalid,hi,x;y,S1,2,card\n,,,only a note,,,,\n")
        // No header is known: columns are read in the default order name,type,login,password,url,...
        repo.importFromCsv("Nazwa,Rodzaj,Użytkownik,Hasło,Adres\nForum,,kot,pw2,forum.invalid\n")
        assertEquals(listOf(
            listOf("Forum", "password", "kot", "pw2", "https://forum.invalid", "", "", "", "0", ""),
            listOf("shop.invalid/cart", "card", "a@b.invalid", "pw1", "https://shop.invalid", "hi", "x;y", "S1", "2", ""),
        ), entries().map { it.row() })
    }

    @Test
    fun jsonLoginFieldsFollowTheirPrecedence() = runBlocking {
        // A: top-level "login" and "password" win over "username" and "pass". B: a nested login
        // object gives username, password, first uri and totp, and the blank "url" is ignored. C:
        // empty fields fall back to username, pass, then uri before website. D: an empty nested
        // object falls back the same way. E has neither, so four are added.
        val n = repo.importFromJson("""[
            {"name":"A","login":"top","username":"user","password":"p","pass":"q"},
            {"name":"B","login":{"username":"nested","password":"np","uris":[{"uri":"b.invalid/x"}],"totp":"T"},"username":"user","url":" "},
            {"name":"C","login":"","username":"user","password":"","pass":"q","uri":"c.invalid","website":"w.invalid"},
            {"name":"D","login":{"username":"","password":""},"username":"u","pass":"q2","website":"d.invalid"},
            {"name":"E","notes":"no login, no password"}
        ]""")
        assertEquals(4, n)
        assertEquals(listOf(
            listOf("A", "top", "p", ""), listOf("B", "nested", "np", "https://b.invalid"),
            listOf("C", "user", "q", "https://c.invalid"), listOf("D", "u", "q2", "https://d.invalid"),
        ), entries().map { listOf(it.name, it.login, it.password, it.url) })
        // Index 1 is B once the rows are sorted by name.
        assertEquals("T", entries()[1].totpSecret)
        // A norleNix export (an object holding "items") imports too; unreadable JSON adds nothing.
        assertEquals(1, repo.importFromJson("""{"items":[{"name":"F","login":"f","password":"g","folderId":4.0}],"version":1}"""))
        // F sorts last; the float 4.0 is stored as folder 4.
        assertEquals(4, entries().last().folderId)
        // Malformed JSON returns zero instead of throwing.
        assertEquals(0, repo.importFromJson("{not json"))
    }

    @Test
    fun cleanupOverwritesStaleExportsBeforeDeleting() {
        val dir = File(app.cacheDir, ExportCleanupWorker.EXPORT_DIR).apply { mkdirs() }
        // Three minutes back: older than the export file written just now.
        val old = System.currentTimeMillis() - 3 * 60_000
        // 20,000 copies of six bytes make 120,000 bytes, the size checked below.
        val stale = File(dir, "norlenix_export_0a1b-2c.json").apply { writeText("secret".repeat(20_000)); setLastModified(old) }
        val fresh = File(dir, "norlenix_export_3d4e.csv").apply { writeText("secret") }
        // Old, but its name lacks the export prefix, so it is kept.
        val foreign = File(dir, "other_0a1b.json").apply { writeText("secret"); setLastModified(old) }
        // The fixed-name file sits directly in cacheDir, outside the export directory, and is
        // removed even though it is new.
        val legacy = File(app.cacheDir, "norlenix_export.json").apply { writeText("secret") }
        // A second name for the stale file's blocks shows what is left on disk after the delete.
        val blocks = File(app.cacheDir, "blocks").toPath().also { Files.createLink(it, stale.toPath()) }

        ExportCleanupWorker.cleanupStale(app)

        assertFalse(stale.exists())
        assertFalse(legacy.exists())
        assertTrue(fresh.exists() && foreign.exists())
        val left = Files.readAllBytes(blocks)
        // The length is kept, so the zeros were written over the data rather than the file being
        // truncated.
        assertEquals(120_000, left.size)
        assertTrue(left.all { it == 0.toByte() })
    }
}
