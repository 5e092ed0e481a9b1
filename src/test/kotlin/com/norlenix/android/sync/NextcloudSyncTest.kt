/*
 * Drives Nextcloud sync from the login screen against a NextcloudStubServer. Each test instance
 * starts its own server for user anna, password app-pass and a fresh temporary icons directory;
 * tearDown stops it, locks the session and closes the database. Most tests unlock, save the server
 * settings through configure and then use the Settings rows; the rest call NextcloudSync,
 * VaultSession and FaviconCache directly under runBlocking. Whole-vault puts carry the revision
 * they build on, the server raises it by one per accepted put, and pull or push reports a conflict
 * when both sides changed.
 */
package com.norlenix.android.sync

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.norlenix.android.MainActivity
import com.norlenix.android.api.NextcloudAuthInterceptor
import com.norlenix.android.api.VaultApi
import com.norlenix.android.crypto.CryptoEngine
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.model.VaultBlob
import com.norlenix.android.model.VaultPutRequest
import com.norlenix.android.ui.screens.VaultViewModel
import com.norlenix.android.ui.screens.syncPullPerEntry
import com.norlenix.android.util.FaviconCache
import com.norlenix.android.util.NextcloudSync
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.AndroidKeyStoreStub
import stubs.NextcloudStubServer

/** Nextcloud settings, vault push/pull, per-entry sync and favicons, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NextcloudSyncTest {
    companion object {
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreStub.install()
        // A 1x1 PNG
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Icons the server can return, one file per host named host.png. Tests write them here before
     * the app asks.
     */
    private val icons: File = Files.createTempDirectory("icons").toFile()
    /**
     * Starts when the test instance is built, so each test has its own server until tearDown stops
     * it.
     */
    private val server = NextcloudStubServer("anna", "app-pass", icons).apply { start() }
    private val ctx get() = rule.activity
    /**
     * ViewModelProvider on the activity returns the activity's own VaultViewModel, so entries
     * added through it appear on screen, which addEntry waits for.
     */
    private val vm get() = ViewModelProvider(rule.activity)[VaultViewModel::class.java]
    private val gson = Gson()

    @After fun tearDown() { server.stop(); VaultSession.lock(); NorleNixDatabase.closeInstance() }

    /**
     * Passes once any node has this text, and fails after 20 s.
     */
    private fun waitText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun unlock(password: String) {
        rule.onNodeWithText("Hasło główne").performTextInput(password)
        rule.onNodeWithText("Odblokuj").performClick()
        // Dodaj marks the vault list as shown after unlock.
        waitText("Dodaj")
    }

    // The row's own click action: the last sync's snackbar may still cover the bottom row.
    private fun settingsRow(title: String) = rule.onNodeWithText(title).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    // perEntrySync waits 3 s on the main looper, whose clock Robolectric moves only when told to.
    private fun waitForServer(condition: () -> Boolean) =
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); condition() }

    // Main screen -> Settings -> Nextcloud; saves the stand-in's address and credentials, back on Settings.
    private fun configure(back: Boolean = true) {
        rule.onNodeWithContentDescription("Ustawienia").performClick()
        settingsRow("Nextcloud")
        // Before anything is saved, the Nextcloud screen has no Synchronizuj teraz button.
        rule.onNodeWithText("Synchronizuj teraz").assertDoesNotExist()
        // Saving drops the trailing slash and the spaces around anna.
        // nextcloudScreenSavesAndClearsTheSettings expects a serverUrl without the slash and a
        // Basic header for anna:app-pass.
        rule.onNodeWithText("Adres serwera").performTextInput(server.baseUrl + "/")
        rule.onNodeWithText("Użytkownik").performTextInput(" anna ")
        rule.onNodeWithText("Hasło").performTextInput("app-pass")
        rule.onNodeWithText("Zapisz").performClick()
        waitText("Konfiguracja zapisana")
        // back = false keeps the Nextcloud screen open for its sync button.
        if (!back) return
        rule.onNodeWithContentDescription("Back").performClick()
        waitText("Wyślij sejf")
    }

    private fun addEntry(name: String, url: String = "") {
        // Adds through the view model rather than the form, with password pw-<name>, and waits
        // until the list shows the name.
        vm.addEntry(name, login = "anna", password = "pw-$name", url = url)
        waitText(name)
    }

    // Retrofit over OkHttp with the app's interceptor and a Gson converter, as a caller of VaultApi builds it.
    private fun vaultApi(): VaultApi = Retrofit.Builder().baseUrl(server.baseUrl + "/")
        .client(OkHttpClient.Builder().addInterceptor(NextcloudAuthInterceptor("anna", "app-pass")).build())
        .addConverterFactory(GsonConverterFactory.create()).build().create(VaultApi::class.java)

    // Another install's vault with one entry, put on the stand-in on top of its current revision.
    private fun putOtherInstallVault(password: String, name: String) = runBlocking {
        // The vault has its own password and one entry, so after a pull only that password unlocks
        // it and only that entry is listed.
        val (blob, _) = CryptoEngine().createVaultBlobWithKey(password, gson.toJson(listOf(mapOf("name" to name, "login" to "ola", "password" to "x"))))
        val api = vaultApi()
        val current = api.getVault().body()!!
        // The put names the current revision and must raise it by exactly one, for example from 1
        // to 2.
        val put = api.putVault(VaultPutRequest(gson.toJson(blob), current.revision))
        assertEquals(current.revision + 1, put.body()!!.revision)
    }

    @Test
    fun nextcloudScreenSavesAndClearsTheSettings() {
        unlock("master-pass-1")
        configure()
        assertEquals(server.baseUrl, NextcloudSync.serverUrl(ctx))
        assertEquals("Basic " + Base64.getEncoder().encodeToString("anna:app-pass".toByteArray()), NextcloudSync.authHeader(ctx))
        settingsRow("Nextcloud")
        // Usuń clears the saved settings, so isConfigured turns false.
        rule.onNodeWithText("Usuń").performClick()
        waitText("Konfiguracja usunięta")
        assertFalse(NextcloudSync.isConfigured(ctx))
    }

    // Settings' pull of another install's newer vault: the app locks, and that vault's password lists its entry.
    private fun pullAndUnlock(password: String, name: String) {
        putOtherInstallVault(password, name)
        settingsRow("Pobierz sejf")
        waitText("Odblokuj")
        // The pull replaced the local vault, so the session is locked and the pulled vault's
        // password is needed.
        assertFalse(VaultSession.isUnlocked())
        unlock(password)
        waitText(name)
        // Only the pulled entry is listed; the local ones are gone.
        assertEquals(listOf(name), vm.uiState.value.entries.map { it.name })
    }

    @Test
    fun pushThenPullAnotherInstallsNewerVault() {
        unlock("master-pass-1")
        addEntry("Bank")
        configure()
        // Pushed right after the edit, before the per-entry sync's own row changes.
        settingsRow("Wyślij sejf")
        waitText("Sejf wysłany na serwer")
        // The first push sets the server to revision 1, with the exported blob as its payload.
        assertEquals(1L, server.revision)
        assertEquals(VaultSession.exportBlob(ctx), gson.fromJson(server.payload, VaultBlob::class.java))
        // The per-entry sync uploads Bank apart from the vault blob.
        waitForServer { server.entries.size == 1 }
        // Locked and unlocked with no edit.
        rule.onNodeWithContentDescription("Wstecz").performClick()
        rule.onNodeWithContentDescription("Zablokuj").performClick()
        unlock("master-pass-1")
        rule.onNodeWithContentDescription("Ustawienia").performClick()

        // The other install moves the server to revision 2, and the unedited local vault is
        // replaced.
        pullAndUnlock("other-pass-2", "Poczta")
        // The pulled vault, unlocked and not edited, takes the other install's next vault too.
        waitForServer { server.entries.size == 2 }
        rule.onNodeWithContentDescription("Ustawienia").performClick()
        pullAndUnlock("other-pass-2", "Sklep")
    }

    @Test
    fun pullAndPushReportTheConflictWhenBothSidesMoved() {
        unlock("master-pass-1")
        configure()
        settingsRow("Wyślij sejf")
        waitText("Sejf wysłany na serwer")
        rule.onNodeWithContentDescription("Wstecz").performClick()
        addEntry("Bank")
        // Only this side moved: the pull keeps the local edit.
        rule.onNodeWithContentDescription("Ustawienia").performClick()
        settingsRow("Pobierz sejf")
        waitText("Odblokuj")
        // The pull still locks, and the same password brings Bank back, so the local vault was
        // kept.
        unlock("master-pass-1")
        waitText("Bank")
        // Now the other install also moves the server, to revision 2.
        putOtherInstallVault("other-pass-2", "Poczta")
        rule.onNodeWithContentDescription("Ustawienia").performClick()
        settingsRow("Pobierz sejf")
        waitText("Konflikt: sejf zmieniono tutaj i na serwerze")
        // With both sides moved, this pull does not lock the session.
        assertTrue(VaultSession.isUnlocked())
        settingsRow("Wyślij sejf")
        waitText("Nie udało się wysłać sejfu")
        // The refused push leaves the server at the other install's revision 2, and a direct
        // pushWithConflictCheck gives CONFLICT too.
        assertEquals(2L, server.revision)
        assertEquals(NextcloudSync.PushResult.CONFLICT, runBlocking { NextcloudSync.pushWithConflictCheck(ctx) })
    }

    @Test
    fun syncNowOnTheNextcloudScreenMergesWithTheServersEntries() {
        unlock("master-pass-1")
        addEntry("Bank")
        configure(back = false)
        // On an empty server the first sync reports no entries and uploads nothing, so Bank is not
        // yet there.
        rule.onNodeWithText("Synchronizuj teraz").performScrollTo().performClick()
        waitText("Brak wpisów na serwerze")
        assertTrue(server.entries.isEmpty())

        // Another install's entry, encrypted with the same data key as the per-entry sync writes it.
        val poczta = VaultSession.encryptEntry(gson.toJson(mapOf("name" to "Poczta", "login" to "ola")))
        runBlocking { assertTrue(NextcloudSync.pushEntries(ctx, listOf(NextcloudSync.RemoteEntry("u-1", poczta, 1000, null)))) }
        rule.onNodeWithText("Synchronizuj teraz").performScrollTo().performClick()
        // The second sync pulls Poczta and sends Bank, giving the counts 1, 0 and 1. The server
        // then holds both names.
        waitText("Pobrano: 1, zaktualizowano: 0, wysłano: 1")
        val names = server.entries.map { gson.fromJson(VaultSession.decryptEntry(it.encryptedData), Map::class.java)["name"] }
        assertEquals(setOf("Poczta", "Bank"), names.toSet())
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Wstecz").performClick()
        // Back on the vault list, the pulled Poczta now shows.
        waitText("Poczta")
    }

    @Test
    fun freshInstallConflictsWithAFilledServer() = runBlocking {
        // The server already holds another install's vault at revision 1 before this install
        // creates its own.
        putOtherInstallVault("other-pass-2", "Poczta")
        VaultSession.createVault(ctx, "master-pass-1")
        NextcloudSync.saveConfig(ctx, server.baseUrl, "anna", "app-pass")
        val local = VaultSession.exportBlob(ctx)
        assertEquals(NextcloudSync.PullResult.CONFLICT, NextcloudSync.pullWithConflictCheck(ctx))
        assertEquals(NextcloudSync.PushResult.CONFLICT, NextcloudSync.pushWithConflictCheck(ctx))
        // Both directions are refused: the local blob and the server's revision 1 stay as they
        // were.
        assertEquals(local, VaultSession.exportBlob(ctx))
        assertEquals(1L, server.revision)
    }

    @Test
    fun perEntrySyncPushesEditsAndPullMergesByRevisionAndDeletion() {
        unlock("master-pass-1")
        configure()
        rule.onNodeWithContentDescription("Wstecz").performClick()
        addEntry("Bank"); addEntry("Poczta"); addEntry("Sklep")
        // perEntrySync runs 3 s after the entries change; an edit is sent again.
        waitForServer { server.entries.size == 3 }
        // Bank's stored row gives its id for the edit and its syncUuid, the uuid it has on the
        // server.
        val bank = runBlocking { vm.repository!!.entryDao.getAllEntriesOnce() }.first { it.name == "Bank" }
        vm.updateEntry(bank.id, "Bank", login = "anna-2", password = "pw")
        // Decrypts each server entry with the session's data key, keyed by its uuid.
        fun remoteData() = server.entries.associate { it.uuid to gson.fromJson(VaultSession.decryptEntry(it.encryptedData), Map::class.java) }
        waitForServer { remoteData()[bank.syncUuid]?.get("login") == "anna-2" }
        // Server entries by their decrypted name, for the other device's changes below.
        val byName = server.entries.associateBy { remoteData()[it.uuid]!!["name"] }

        // Another device: Bank renamed later, Poczta renamed with an older date, Sklep deleted.
        fun remote(name: String, newName: String, dt: Long) = NextcloudSync.RemoteEntry(byName[name]!!.uuid,
            VaultSession.encryptEntry(gson.toJson(mapOf("name" to newName, "login" to "anna"))), byName[name]!!.revisionDate + dt, null)
        runBlocking {
            // Bank's revision date comes 1000 later than the server's copy, Poczta's 1000 earlier,
            // and Sklep is deleted. The pull must keep the newer side of each and drop Sklep.
            assertTrue(NextcloudSync.pushEntries(ctx, listOf(remote("Bank", "Bank 2", 1000), remote("Poczta", "Poczta 0", -1000))))
            assertTrue(NextcloudSync.deleteEntry(ctx, byName["Sklep"]!!.uuid))
        }
        // Nothing in the UI calls the per-entry pull: it is started the way the view model starts its sync jobs.
        var result: String? = null
        // The callback's text lands in result. waitForServer moves the main looper until it is
        // set, and ok is expected.
        vm.viewModelScope.launch { vm.syncPullPerEntry(ctx) { result = it } }
        waitForServer { result != null }
        assertEquals("ok", result)
        waitText("Bank 2")
        // The stored order is Bank 2, then Poczta: Bank took the newer remote name, Poczta kept
        // its local name, and Sklep is gone.
        assertEquals(listOf("Bank 2", "Poczta"), runBlocking { vm.repository!!.entryDao.getAllEntriesOnce() }.map { it.name })
    }

    @Test
    fun faviconFromTheServerIsCachedAndShownInTheDetail() {
        // The server has an icon only for example.com.
        File(icons, "example.com.png").writeBytes(PNG)
        unlock("master-pass-1")
        configure()
        rule.onNodeWithContentDescription("Wstecz").performClick()
        addEntry("Example", "https://www.example.com/login")
        addEntry("Nothing", "https://nothing.invalid")
        rule.waitUntil(10_000) { File(ctx.filesDir, "favicons/example.com.png").isFile }
        assertTrue(File(ctx.filesDir, "favicons/example.com.png").readBytes().contentEquals(PNG))
        rule.onNodeWithText("Example").performClick()
        waitText("Szczegóły")
        // With the icon cached, the detail shows no EX initials. Nothing has no icon, so its NO
        // initials show instead.
        rule.onNodeWithText("EX").assertDoesNotExist()
        rule.onNodeWithContentDescription("Wstecz").performClick()
        rule.onNodeWithText("Nothing").performClick()
        waitText("NO")
    }

    @Test
    fun faviconHostValidationAndMissMarkers() = runBlocking {
        assertEquals("example.com", FaviconCache.hostOf(" HTTPS://user@www.Example.com:8443/a?b#c "))
        // No host comes back for the androidapp scheme, for localhost or for a name with an
        // underscore.
        assertNull(FaviconCache.hostOf("androidapp://com.bank.app"))
        assertNull(FaviconCache.hostOf("http://localhost:8080"))
        assertNull(FaviconCache.hostOf("https://exa_mple.com"))
        // Saved settings let load reach the server without the UI.
        NextcloudSync.saveConfig(ctx, server.baseUrl, "anna", "app-pass")
        val dir = File(ctx.filesDir, "favicons")
        // The server has no icon: both the host and its parent get a miss marker.
        assertNull(FaviconCache.load(ctx, "login.shop.invalid"))
        assertTrue(File(dir, "login.shop.invalid.miss").exists() && File(dir, "shop.invalid.miss").exists())
        // Once the server has the parent's icon, the subdomain takes it and its marker goes.
        File(icons, "shop.invalid.png").writeBytes(PNG)
        assertNotNull(FaviconCache.load(ctx, "login.shop.invalid"))
        assertTrue(File(dir, "login.shop.invalid.png").isFile && !File(dir, "login.shop.invalid.miss").exists())
    }
}
