/*
 * Holds the state behind the vault screens. It covers unlocking by password, PIN or biometric,
 * locking, entry and folder edits, search and sorting, sync, export, import and password
 * generation. Every unlock path ends in openVaultData, which builds a repository over the database
 * and, once per unlocked session, starts the entry and folder collectors; lock() tears that down
 * and cancels them. Search text, selected folder and sort mode meet in filterEntries, which
 * rebuilds filteredEntries from the entries held in uiState. Entry and folder writes go through
 * the repository or folder DAO, both null while locked, so those calls then do nothing.
 */
package com.norlenix.android.ui.screens

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.VaultRepository
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.data.local.FolderDao
import com.norlenix.android.data.local.FolderEntity
import com.norlenix.android.model.CustomFieldDef
import com.norlenix.android.model.Entry
import com.norlenix.android.util.LocaleHelper
import com.norlenix.android.util.NextcloudSync
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An AndroidViewModel so the Application is at hand for VaultSession, the database and settings
 * without holding an activity.
 */
class VaultViewModel(application: Application) : AndroidViewModel(application) {

    // Czas automatycznej blokady w minutach (0 = natychmiastowa blokada)
    companion object {
        /**
         * Shared by every instance through the companion. checkAutoLock and lockOnBackground read
         * it, and a value of 0 or below means lock at the next check and whenever the app goes to
         * the background.
         */
        var autoLockMinutes: Long = 5
    }

    /**
     * Null before the first successful unlock and again after lock(); outside code may read it,
     * but only this class replaces it.
     */
    var repository: VaultRepository? = null
        private set

    /**
     * Kept only so folderDao can be derived from it; lock() clears it after closing the shared
     * instance.
     */
    private var database: NorleNixDatabase? = null
    internal val gson = Gson()

    /**
     * Internal so the module's helpers that are handed this view model can reach it; every update
     * replaces the whole VaultUiState through copy().
     */
    internal val _uiState = MutableStateFlow(VaultUiState())
    val uiState: StateFlow<VaultUiState> = _uiState.asStateFlow()

    // Timestamp ostatniej aktywności użytkownika (do autolock)
    private val _lastActivity = MutableStateFlow(System.currentTimeMillis())
    /**
     * Starts at construction time and moves forward only through noteActivity; checkAutoLock
     * measures idle time from it.
     */
    val lastActivity: StateFlow<Long> = _lastActivity.asStateFlow()

    private val _filteredEntries = MutableStateFlow<List<Entry>>(emptyList())
    /**
     * Recomputed only when filterEntries runs, so it reflects the entries in uiState as of that
     * call.
     */
    val filteredEntries: StateFlow<List<Entry>> = _filteredEntries.asStateFlow()

    internal val _folders = MutableStateFlow<List<FolderEntity>>(emptyList())
    val folders: StateFlow<List<FolderEntity>> = _folders.asStateFlow()
    /**
     * Re-reads database on every access, so each folder call after lock() sees null and skips its
     * DAO call.
     */
    private val folderDao: FolderDao? get() = database?.folderDao()

    /**
     * filterEntries treats any value of 0 or below as no folder filter.
     */
    private val _selectedFolderId = MutableStateFlow(0) // 0 = wszystkie
    val selectedFolderId: StateFlow<Int> = _selectedFolderId.asStateFlow()

    private val _sortMode = MutableStateFlow(SortMode.NAME_ASC)
    val sortMode: StateFlow<SortMode> = _sortMode.asStateFlow()

    internal val _toastMessage = MutableSharedFlow<String>()
    /**
     * A MutableSharedFlow with no replay or buffer: a message emitted while nothing collects is
     * dropped, and with collectors present emit waits until they have received it.
     */
    val toastMessage: MutableSharedFlow<String> get() = _toastMessage

    /**
     * Copied once from LocaleHelper at construction; afterwards it follows only changes made
     * through setLanguage.
     */
    private val _currentLang = MutableStateFlow(LocaleHelper.currentLang.value)
    val currentLang: StateFlow<String> = _currentLang.asStateFlow()

    fun setLanguage(lang: String) {
        LocaleHelper.setLanguage(lang)
        _currentLang.value = lang
    }

    /**
     * While locked there is no repository, so callers get a flow that emits a single null.
     */
    fun getEntryFlow(id: Int): Flow<Entry?> = repository?.getEntryFlow(id) ?: flowOf(null)

    /**
     * Guards against a second set of collectors when openVaultData runs again in the same unlocked
     * session.
     */
    private var observersStarted = false
    private var observerJobs = emptyList<Job>()
    internal var faviconsPrefetched = false

    init {
        // needsSetup is true when no vault exists yet, so the screens can offer creation instead
        // of unlock.
        _uiState.value = _uiState.value.copy(needsSetup = !VaultSession.hasVault(application))
    }

    /**
     * Takes no key step of its own; it only opens the data and marks the state unlocked.
     */
    fun onUnlockedByBiometric() {
        openVaultData()
        _uiState.value = _uiState.value.copy(isUnlocked = true, errorMessage = null)
    }

    private fun openVaultData() {
        val app = getApplication<Application>()
        // A new repository is built over the database on every call, and the collectors started
        // below keep the repo and db from the unlock that started them.
        val db = NorleNixDatabase.getInstance(app)
        database = db
        val repo = VaultRepository(db)
        repository = repo

        // repository and database are replaced on every unlock, but the collectors start only once
        // per unlocked session. lock() cancels them and clears this flag so the next unlock
        // subscribes again.
        if (observersStarted) return
        observersStarted = true

        // The jobs are kept so lock() can cancel them.
        observerJobs = listOf(
            viewModelScope.launch { EntriesObserver(this@VaultViewModel, repo)() },
            viewModelScope.launch { FoldersObserver(db, this@VaultViewModel)() })
    }

    /**
     * Exports the repository to JSON and passes it to VaultSession.persistData. Any exception is
     * swallowed, so the calling operation carries on.
     */
    internal suspend fun persistEncryptedSnapshot(repo: VaultRepository) {
        try {
            val json = repo.exportToJson()
            VaultSession.persistData(getApplication(), json)
        } catch (e: Exception) {
            // nieudany snapshot nie przerywa operacji
        }
    }

    /**
     * The query is stored in uiState so later sort and folder changes can filter again with the
     * same text.
     */
    fun updateSearch(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
        filterEntries(query)
    }

    /**
     * Narrows by folder first, then by text. For folder 3 and query "bank", it keeps entries in
     * folder 3 where the name, login, URL, notes, any tag, any custom field name or value, card
     * holder, number or brand, or identity name, email, phone or city contains "bank", ignoring
     * case. The identity name is tested as the joined first and last name, so a query that spans
     * both names across the space still matches.
     */
    internal fun filterEntries(query: String) {
        val all = _uiState.value.entries
        val folderId = _selectedFolderId.value
        val base = if (folderId > 0) all.filter { it.folderId == folderId } else all

        // A query of only whitespace counts as blank, so the whole folder-filtered list is kept.
        val filtered = if (query.isBlank()) base
        else base.filter {
            it.name.contains(query, ignoreCase = true) ||
            it.login.contains(query, ignoreCase = true) ||
            it.url.contains(query, ignoreCase = true) ||
            it.notes.contains(query, ignoreCase = true) ||
            it.tags.any { t -> t.contains(query, ignoreCase = true) } ||
            it.customFields.any { f ->
                f.name.contains(query, ignoreCase = true) || f.value.contains(query, ignoreCase = true)
            } ||
            it.cardData?.let { c ->
                c.cardholderName.contains(query, ignoreCase = true) ||
                c.cardNumber.contains(query, ignoreCase = true) ||
                c.brand.contains(query, ignoreCase = true)
            } == true ||
            it.identityData?.let { i ->
                (i.firstName + " " + i.lastName).contains(query, ignoreCase = true) ||
                i.email.contains(query, ignoreCase = true) ||
                i.phone.contains(query, ignoreCase = true) ||
                i.city.contains(query, ignoreCase = true)
            } == true
        }

        // Sorting happens after filtering. Names compare case-insensitively.
        val sorted = when (_sortMode.value) {
            // sortedWith is stable, so entries that compare equal keep the order they had after
            // filtering.
            SortMode.NAME_ASC    -> filtered.sortedWith(ByNameAscending())
            SortMode.NAME_DESC   -> filtered.sortedWith(ByNameDescending())
            SortMode.CHANGED_DESC -> filtered.sortedWith(ByChangedDescending())
            SortMode.CHANGED_ASC  -> filtered.sortedWith(ByChangedAscending())
        }
        // A fresh list is assigned, so collectors always receive a new value.
        _filteredEntries.value = sorted
    }

    /**
     * Filters again with the stored query so the new order shows at once.
     */
    fun setSortMode(mode: SortMode) {
        _sortMode.value = mode
        filterEntries(_uiState.value.searchQuery)
    }

    /**
     * Marks loading, runs UnlockOrCreateVault off the main thread, then updates the state and only
     * after that calls onResult, so the callback sees the final state.
     */
    fun unlockWithPassword(masterPassword: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            val app = getApplication<Application>()
            // The remainder resumes on viewModelScope's main dispatcher after this block returns.
            val success = withContext(Dispatchers.Default) {
                UnlockOrCreateVault(app, masterPassword)()
            }
            if (success) {
                openVaultData()
                // ← isUnlocked = true TUTAJ, przed wywołaniem callbacka
                _uiState.value = _uiState.value.copy(
                    isUnlocked = true,
                    isLoading = false,
                    needsSetup = false,
                    errorMessage = null
                )
            } else {
                // Picks the message for the failure case. The password "abc" with no vault yet
                // gives the too-short message, and the same password against an existing vault
                // gives the wrong-password message.
                val errorMsg = if (masterPassword.length < 8 && !VaultSession.hasVault(app)) {
                    LocaleHelper.tSync("login_password_too_short")
                } else {
                    LocaleHelper.tSync("login_wrong_password")
                }
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = errorMsg
                )
            }
            // Callback PO aktualizacji stanu
            onResult(success)
        }
    }

    /**
     * PinDataKeyLookup yields the data key or null. On failure only isLoading is cleared and no
     * errorMessage is set, so the caller learns of it through onResult(false).
     */
    fun unlockWithPin(context: Context, pin: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            val dataKey = withContext(Dispatchers.Default) {
                PinDataKeyLookup(context, pin)()
            }
            if (dataKey != null) {
                // The session gets its key before openVaultData builds the repository and starts
                // the collectors.
                VaultSession.unlockWithDataKey(dataKey)
                openVaultData()
                _uiState.value = _uiState.value.copy(isUnlocked = true, isLoading = false, errorMessage = null)
                onResult(true)
            } else {
                _uiState.value = _uiState.value.copy(isLoading = false)
                onResult(false)
            }
        }
    }

    /**
     * Locks the session, closes the shared database, drops both references, cancels the collectors
     * and clears observersStarted so the next unlock subscribes again. It then empties entries and
     * filteredEntries, but searchQuery and the selected folder are kept.
     */
    fun lock() {
        VaultSession.lock()
        NorleNixDatabase.closeInstance()
        database = null
        repository = null
        observerJobs.forEach { it.cancel() }
        observersStarted = false
        _uiState.value = _uiState.value.copy(
            isUnlocked = false, entries = emptyList(), requireBiometric = false
        )
        _filteredEntries.value = emptyList()
    }

    fun clearError() { _uiState.value = _uiState.value.copy(errorMessage = null) }
    /**
     * lock() sets this flag back to false.
     */
    fun requireBiometric() { _uiState.value = _uiState.value.copy(requireBiometric = true) }
    fun setBiometricAvailable(available: Boolean) { _uiState.value = _uiState.value.copy(biometricAvailable = available) }

    /**
     * Runs in viewModelScope. When locked, repository is null, so entryId is null and nothing is
     * stored, though the favicon step still runs.
     */
    fun addEntry(
        name: String, login: String = "", password: String = "", url: String = "",
        notes: String = "", tags: List<String> = emptyList(), totpSecret: String = "",
        folderId: Int = 0, customFields: List<CustomFieldDef> = emptyList(),
        type: String = "password", extraData: String = ""
    ) {
        viewModelScope.launch {
            val entryId = repository?.addEntry(name, login, password, url, notes, tags,
                type = type, totpSecret = totpSecret, folderId = folderId, extraData = extraData)
            // Custom fields are saved only for a real new id. An id of 12 stores them under 12
            // after the Long-to-Int conversion.
            if (customFields.isNotEmpty() && entryId != null && entryId > 0) {
                repository?.saveCustomFields(entryId.toInt(), customFields)
            }
            // Prefetch favicon
            try {
                // Favicon prefetch is best effort: a null host skips it and any exception is
                // ignored.
                val host = com.norlenix.android.util.FaviconCache.hostOf(url)
                if (host != null) com.norlenix.android.util.FaviconCache.ensure(getApplication<Application>(), host)
            } catch (_: Exception) {}
        }
    }

    fun updateEntry(
        id: Int, name: String, login: String = "", password: String = "",
        url: String = "", notes: String = "", tags: List<String> = emptyList(),
        type: String = "password", totpSecret: String = "", folderId: Int = 0,
        extraData: String = "", customFields: List<CustomFieldDef> = emptyList()
    ) {
        viewModelScope.launch {
            // The entry row is updated before the custom fields are saved.
            repository?.updateEntry(id, name, login, password, url, notes, tags,
                type = type, totpSecret = totpSecret, folderId = folderId, extraData = extraData)
            // The form passes its whole list, so an empty one removes every stored custom field.
            repository?.saveCustomFields(id, customFields)
            // Prefetch favicon
            try {
                val host = com.norlenix.android.util.FaviconCache.hostOf(url)
                if (host != null) com.norlenix.android.util.FaviconCache.ensure(getApplication<Application>(), host)
            } catch (_: Exception) {}
        }
    }

    fun deleteEntry(entryId: Int) {
        // Like the other repository calls, this does nothing while locked.
        viewModelScope.launch { repository?.deleteEntry(entryId) }
    }

    fun toggleFavorite(entryId: Int) {
        viewModelScope.launch { repository?.toggleFavorite(entryId) }
    }

    fun selectFolder(folderId: Int) {
        // Filters again with the stored query so the list follows the selected folder.
        _selectedFolderId.value = folderId
        filterEntries(_uiState.value.searchQuery)
    }

    fun addFolder(name: String, icon: String = "folder") {
        viewModelScope.launch {
            folderDao?.insertFolder(FolderEntity(name = name, icon = icon))
        }
    }

    fun deleteFolder(folderId: Int) {
        viewModelScope.launch {
            folderDao?.deleteFolderById(folderId)
        }
    }

    /**
     * Reads the current row and copies it with only the name changed; if no folder has that id,
     * nothing is written.
     */
    fun renameFolder(folderId: Int, newName: String) {
        viewModelScope.launch {
            val f = folderDao?.getFolderById(folderId) ?: return@launch
            folderDao?.updateFolder(f.copy(name = newName))
        }
    }

    /**
     * Updates the shared value used by the checks below and also stores it in SettingsPrefs.
     */
    fun setAutoLockMinutes(minutes: Long) {
        autoLockMinutes = minutes
        // Persistuj w SettingsPrefs
        com.norlenix.android.util.SettingsPrefs.setAutoLockMinutes(getApplication(), minutes)
    }

    fun noteActivity() { _lastActivity.value = System.currentTimeMillis() }

    /**
     * Returns early when already locked. With 5 minutes the limit is 300000 ms: an idle time of
     * 299999 keeps the vault open, and 300000 locks it.
     */
    fun checkAutoLock() {
        if (!_uiState.value.isUnlocked) return
        val idle = System.currentTimeMillis() - _lastActivity.value
        if (autoLockMinutes <= 0 || idle >= autoLockMinutes * 60 * 1000) lock()
    }

    fun lockOnBackground() {
        // Only the immediate setting locks on backgrounding; longer timeouts depend on
        // checkAutoLock.
        if (autoLockMinutes <= 0) lock()
    }

    /**
     * The password change runs on Dispatchers.Default; the toast is emitted before onResult is
     * called.
     */
    fun changeMasterPassword(context: Context, oldPassword: String, newPassword: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.Default) {
                changeMasterPasswordOk(context, oldPassword, newPassword)
            }
            _toastMessage.emit(if (ok) LocaleHelper.tSync("toast_password_changed") else LocaleHelper.tSync("toast_password_change_error"))
            onResult(ok)
        }
    }

    // ─── Sync: per-entry push (tylko zmienione/nowe wpisy) ────────────────────
    internal suspend fun syncPushPerEntry(context: Context, repo: VaultRepository) {
        // revisionDate serves as the last-sync mark. Each row is pushed unless its revisionDate is
        // non-zero and at least changed. For example, revisionDate 1000 and changed 900 is
        // skipped, while changed 1200, or a revisionDate of 0, is pushed.
        try {
            val entries = repo.entryDao.getAllEntriesOnce()
            val toPush = mutableListOf<NextcloudSync.RemoteEntry>()

            for (entity in entries) {
                // Ustaw uuid jeśli brak (stare wpisy)
                val uuid = if (entity.syncUuid.isBlank()) {
                    val newUuid = java.util.UUID.randomUUID().toString()
                    // A missing uuid is stored at once. The skip test below still reads the
                    // original entity, so it uses the old revisionDate.
                    repo.entryDao.updateEntry(entity.copy(syncUuid = newUuid, revisionDate = System.currentTimeMillis()))
                    newUuid
                } else {
                    entity.syncUuid
                }

                // Pomiń jeśli nie zmieniony od ostatniego sync
                // Używamy revisionDate jako śledzenie ostatniego sync
                // Jeśli revisionDate >= changed → wpis nie zmieniony, pomijamy
                if (entity.revisionDate >= entity.changed && entity.revisionDate != 0L) continue

                // One timestamp serves as both the remote time and the new revisionDate, so the
                // row counts as synced until changed goes past it.
                val now = System.currentTimeMillis()
                // Only the listed columns go into the encrypted JSON; the uuid and deletedDate
                // travel beside the ciphertext in RemoteEntry.
                val entryJson = gson.toJson(mapOf(
                    "id"         to entity.id,
                    "name"       to entity.name,
                    "type"       to entity.type,
                    "login"      to entity.login,
                    "password"   to entity.password,
                    "url"        to entity.url,
                    "notes"      to entity.notes,
                    "tags"       to entity.tags,
                    "totpSecret" to entity.totpSecret,
                    "folderId"   to entity.folderId,
                    "extraData"  to entity.extraData,
                    "favorite"   to entity.favorite,
                    "strength"   to entity.strength,
                    "matchType"  to entity.matchType
                ))
                val encrypted = VaultSession.encryptEntry(entryJson)
                toPush.add(NextcloudSync.RemoteEntry(uuid, encrypted, now, entity.deletedDate))

                // Zaznacz jako zsynchronizowany (revisionDate = now)
                repo.entryDao.updateEntry(entity.copy(syncUuid = uuid, revisionDate = now))
            }

            // The push happens only when at least one row qualified, and success is only logged.
            if (toPush.isNotEmpty()) {
                val ok = NextcloudSync.pushEntries(context, toPush)
                if (ok) com.norlenix.android.util.SecureLog.d("NorleNix", "Per-entry sync: wysłano ${toPush.size} wpisów")
            }
        } catch (e: Exception) {
            // An exception ends the pass and is logged, not rethrown; rows already updated in the
            // loop stay updated.
            com.norlenix.android.util.SecureLog.e("NorleNix", "syncPushPerEntry error: ${e.message}", e)
        }
    }

    // ─── Sync: push — ZAWSZE używa bulk endpointu ─────
    fun syncPush(context: Context) {
        // Runs in viewModelScope, so the work is cancelled when the view model is cleared.
        viewModelScope.launch { SyncPush(context, this@VaultViewModel)() }
    }

    // ─── Sync: pull — ZAWSZE używa bulk endpointu ─────
    fun syncPull(context: Context, onDone: (String) -> Unit = {}) {
        // onDone is handed to SyncPull, which decides when to call it.
        viewModelScope.launch { SyncPull(context, this@VaultViewModel, onDone)() }
    }
    // ─── Eksport JSON ─────────────────────────────────────────────────────────
    fun exportToJson(context: Context, masterPassword: String, onResult: (Boolean) -> Unit = {}) {
        // Export runs on Dispatchers.IO, and onResult is called on the main dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            exportToJsonAndShare(context, masterPassword, onResult)
        }
    }

    fun exportToCsv(context: Context, masterPassword: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch(Dispatchers.IO) {
            // Unlike the JSON export, this helper is also passed the view model.
            exportToCsvAndShare(context, masterPassword, this@VaultViewModel, onResult)
        }
    }

    fun importFile(context: Context, uri: Uri) {
        // The import runs on Dispatchers.IO.
        viewModelScope.launch(Dispatchers.IO) { importFromUri(context, uri, this@VaultViewModel) }
    }

    /**
     * Files go under the cache directory named by ExportCleanupWorker, which is created when
     * missing; if creation fails, an IOException is thrown. The random UUID keeps names unique, so
     * the extension "csv" gives norlenix_export_ followed by a fresh UUID and ".csv".
     */
    internal fun createTemporaryExportFile(context: Context, extension: String): File {
        val directory = File(context.cacheDir, com.norlenix.android.util.ExportCleanupWorker.EXPORT_DIR)
        if (!directory.exists() && !directory.mkdirs()) {
            throw java.io.IOException("Nie można utworzyć katalogu eksportu")
        }
        return File(directory, "norlenix_export_${java.util.UUID.randomUUID()}.$extension")
    }

    internal fun shareFile(context: Context, file: File, mimeType: String) {
        // FileProvider rejects a file outside the paths configured for this authority, so the file
        // must come from createTemporaryExportFile.
        val uri = androidx.core.content.FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )

        // Only the file name is passed, and the worker runs two minutes after being queued.
        val cleanupRequest =
            androidx.work.OneTimeWorkRequestBuilder<
                com.norlenix.android.util.ExportCleanupWorker
            >()
                .setInitialDelay(
                    2,
                    java.util.concurrent.TimeUnit.MINUTES
                )
                .setInputData(
                    androidx.work.workDataOf(
                        com.norlenix.android.util.ExportCleanupWorker.KEY_FILE_NAME to file.name
                    )
                )
                .build()

        // The work name includes the file name, so sharing the same file again replaces the
        // pending job and restarts the two-minute delay.
        androidx.work.WorkManager.getInstance(context)
            .enqueueUniqueWork(
                "norlenix_export_cleanup_${file.name}",
                androidx.work.ExistingWorkPolicy.REPLACE,
                cleanupRequest
            )

        val intent = android.content.Intent(
            android.content.Intent.ACTION_SEND
        ).apply {
            type = mimeType
            putExtra(android.content.Intent.EXTRA_STREAM, uri)
            // Lets the app picked in the chooser read the content URI.
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        context.startActivity(
            android.content.Intent.createChooser(
                intent,
                "Eksportuj sejf"
            )
        )
    }

    /**
     * Only emits the prompt toast.
     */
    fun pickAndImport(context: Context) {
        viewModelScope.launch {
            _toastMessage.emit(LocaleHelper.tSync("toast_pick_file"))
        }
    }

    // ─── Generator hasła — SecureRandom (kryptograficznie bezpieczny) ──────────
    fun generatePassword(length: Int = 20, symbols: Boolean = true): String {
        val upper = "ABCDEFGHJKLMNPQRSTUVWXYZ"
        val lower = "abcdefghijkmnopqrstuvwxyz"
        val digits = "23456789"
        val special = "!@#\$%^&*-_=+?"
        // Without symbols, no special character is guaranteed or drawn.
        val all = upper + lower + digits + if (symbols) special else ""

        // A new SecureRandom is created for every call.
        val rnd = java.security.SecureRandom()
        // Gwarantuj przynajmniej po jednej z każdej grupy
        val base = mutableListOf(
            upper[rnd.nextInt(upper.length)],
            lower[rnd.nextInt(lower.length)],
            digits[rnd.nextInt(digits.length)]
        )
        // The guaranteed characters are kept even when length is smaller, so length 2 with symbols
        // still gives 4 characters.
        if (symbols) base.add(special[rnd.nextInt(special.length)])
        // Uzupełnij do zadanej długości
        while (base.size < length) base.add(all[rnd.nextInt(all.length)])
        // Miesznij Fishera–Yatesa z SecureRandom
        for (i in base.indices.reversed()) {
            // j is drawn from 0 to i, so at i = 3 the element swaps with one of positions 0 to 3;
            // this moves the guaranteed characters away from the front.
            val j = rnd.nextInt(i + 1)
            val tmp = base[i]; base[i] = base[j]; base[j] = tmp
        }
        return base.joinToString("")
    }
}
