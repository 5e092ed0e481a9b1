/*
 * Maps stored entry rows to Entry models and carries out the vault's reads, writes, imports and
 * exports over the database's entry, custom-field and password-history DAOs. Observed reads are
 * Flows that re-emit whenever the DAO flows do, with custom fields merged in by combine; one-shot
 * reads and all writes are suspend calls straight to the DAOs. CSV and JSON import share
 * normalizeImportUrl, the same rule for skipping rows and the same name fallback. CSV parsing
 * relies on CsvColumnMap to locate columns. exportToCsv writes a header that fromHeader
 * recognises, so importFromCsv can read its output back.
 */
package com.norlenix.android.data

import com.norlenix.android.autofill.AutofillVault
import com.norlenix.android.crypto.TotpGenerator
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.data.local.CustomFieldDao
import com.norlenix.android.data.local.CustomFieldEntity
import com.norlenix.android.data.local.EntryDao
import com.norlenix.android.data.local.EntryEntity
import com.norlenix.android.data.local.FolderDao
import com.norlenix.android.data.local.PasswordHistoryDao
import com.norlenix.android.data.local.PasswordHistoryEntity
import com.norlenix.android.model.CardData
import com.norlenix.android.model.CustomFieldDef
import com.norlenix.android.model.Entry
import com.norlenix.android.model.IdentityData
import com.norlenix.android.model.NoteData
import com.norlenix.android.util.SecureLog
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * extraData is parsed as JSON only into the part that matches type (card, identity or note,
 * compared case-insensitively). Empty or unparsable data leaves that part null, so type "Card"
 * with broken JSON gives cardData = null rather than an exception. totpUrl is built only when a
 * secret is present. changed, in epoch milliseconds, is shown as a yyyy-MM-dd date in the default
 * locale and time zone.
 */
fun EntryEntity.toEntry(): Entry {
    val gson = Gson()
    val cardData = if (extraData.isNotEmpty() && type.equals("card", ignoreCase = true))
        try { gson.fromJson(extraData, CardData::class.java) } catch (e: Exception) { null } else null
    val identityData = if (extraData.isNotEmpty() && type.equals("identity", ignoreCase = true))
        try { gson.fromJson(extraData, IdentityData::class.java) } catch (e: Exception) { null } else null
    val noteData = if (extraData.isNotEmpty() && type.equals("note", ignoreCase = true))
        try { gson.fromJson(extraData, NoteData::class.java) } catch (e: Exception) { null } else null
    return Entry(
        id = id, name = name, type = type, tags = tags, notes = notes,
        login = login, password = password, url = url,
        strength = strength,
        folderId = folderId,
        totpSecret = totpSecret,
        totpUrl = if (totpSecret.isNotEmpty()) TotpGenerator.generateOtpAuthUrl(name, totpSecret) else "",
        changed = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(changed)),
        cardData = cardData, identityData = identityData, noteData = noteData
    )
}

/**
 * The DAOs are fetched once at construction. entryDao is public, so callers can also query it
 * directly.
 */
class VaultRepository(private val database: NorleNixDatabase) {
    val entryDao: EntryDao = database.entryDao()
    private val folderDao: FolderDao = database.folderDao()
    private val customFieldDao: CustomFieldDao = database.customFieldDao()
    private val passwordHistoryDao: PasswordHistoryDao = database.passwordHistoryDao()

    /**
     * combine waits until both the entry flow and the custom-field flow have emitted, then
     * re-emits on a change to either. Every entry is matched against the full field list through
     * withFields.
     */
    val allEntriesFlow: Flow<List<Entry>> = entryDao.getAllEntries()
        .combine(customFieldDao.getAllFields()) { entities, fields -> entities.map { it.toEntry().withFields(fields) } }

    /**
     * Unlike allEntriesFlow and getEntryFlow, search results are not passed through withFields.
     */
    fun searchEntries(query: String): Flow<List<Entry>> =
        entryDao.searchEntries(query).map { entities -> entities.map { it.toEntry() } }

    /**
     * The DAO query decides what matches the domain. The results carry no custom fields.
     */
    suspend fun getEntriesForDomain(domain: String): List<Entry> {
        return entryDao.getEntriesForDomain(domain).map { it.toEntry() }
    }

    suspend fun getEntryById(id: Int): EntryEntity? {
        return entryDao.getEntryById(id)
    }

    /**
     * Emits null while the row does not exist. The field flow is already limited to this id, and
     * withFields filters it by entryId once more.
     */
    fun getEntryFlow(id: Int): Flow<Entry?> = entryDao.getEntryByIdFlow(id)
        .combine(customFieldDao.getFieldsForEntry(id)) { e, fields -> e?.toEntry()?.withFields(fields) }

    // Fills customFields from the stored rows that belong to this entry.
    private fun Entry.withFields(fields: List<CustomFieldEntity>): Entry = copy(customFields = fields
        .filter { it.entryId == id }.map { CustomFieldDef(it.id, it.name, it.value, it.fieldType) })

    /**
     * Fields not passed here, such as favorite and strength, take EntryEntity's defaults. The
     * result is whatever entryDao.insertEntry returns for the new row.
     */
    suspend fun addEntry(
        name: String,
        login: String = "",
        password: String = "",
        url: String = "",
        notes: String = "",
        tags: List<String> = emptyList(),
        type: String = "password",
        totpSecret: String = "",
        folderId: Int = 0,
        extraData: String = ""
    ): Long {
        val entity = EntryEntity(
            name = name,
            type = type,
            tags = tags,
            notes = notes,
            login = login,
            password = password,
            url = url,
            folderId = folderId,
            totpSecret = totpSecret,
            extraData = extraData
        )
        return entryDao.insertEntry(entity)
    }

    suspend fun updateEntry(
        id: Int, name: String, login: String, password: String,
        url: String, notes: String = "", tags: List<String> = emptyList(),
        type: String = "password", totpSecret: String = "",
        folderId: Int = 0, extraData: String = ""
    ) {
        // An unknown id is a silent no-op. copy keeps stored fields not passed in, such as
        // favorite and strength, and refreshes changed.
        val existing = entryDao.getEntryById(id) ?: return
        val updated = existing.copy(
            name = name, type = type, tags = tags, notes = notes,
            login = login, password = password, url = url,
            folderId = folderId, totpSecret = totpSecret,
            extraData = extraData, changed = System.currentTimeMillis()
        )
        entryDao.updateEntry(updated)
    }

    /**
     * Makes no call to the custom-field or password-history DAOs.
     */
    suspend fun deleteEntry(id: Int) {
        entryDao.deleteEntryById(id)
    }

    /**
     * Reads the current flag and writes its negation. An unknown id does nothing.
     */
    suspend fun toggleFavorite(id: Int) {
        val entity = entryDao.getEntryById(id) ?: return
        entryDao.setFavorite(id, !entity.favorite)
    }

    suspend fun getEntryCount(): Int {
        return entryDao.getEntryCount()
    }

    // Custom fields
    fun getCustomFieldsForEntry(entryId: Int): Flow<List<CustomFieldEntity>> {
        return customFieldDao.getFieldsForEntry(entryId)
    }

    suspend fun getCustomFieldsForEntryOnce(entryId: Int): List<CustomFieldEntity> {
        return customFieldDao.getFieldsForEntryOnce(entryId)
    }

    /**
     * Flattens every stored row into the autofill credential shape and widens id to Long. Notes,
     * tags, TOTP and extraData are left out.
     */
    suspend fun getEntriesForSync(): List<AutofillVault.Cred> {
        return entryDao.getAllEntriesOnce().map { entity ->
            AutofillVault.Cred(
                id = entity.id.toLong(),
                name = entity.name,
                login = entity.login,
                password = entity.password,
                url = entity.url,
                type = entity.type
            )
        }
    }

    // Export CSV — simple cells (name, login, type, url, etc.)
    suspend fun exportToCsv(): String {
        val entries = entryDao.getAllEntriesOnce()
        val sb = StringBuilder()
        // Lowercased, these names match CsvColumnMap synonyms (totpsecret, folderid, extradata),
        // and their order equals DEFAULT_ORDER, so importFromCsv maps every column back.
        sb.appendLine("name,type,login,password,url,notes,tags,totpSecret,folderId,extraData")
        entries.forEach { e ->
            val tagsStr = e.tags.joinToString(";")
            // Text cells go through escapeCsv, so commas, quotes and line breaks survive the
            // record merging and parseCsvLine on import.
            val line = "${escapeCsv(e.name)},${e.type},${escapeCsv(e.login)},${escapeCsv(e.password)}," +
                    "${escapeCsv(e.url)},${escapeCsv(e.notes)},${escapeCsv(tagsStr)}," +
                    "${escapeCsv(e.totpSecret)},${e.folderId},${escapeCsv(e.extraData)}"
            sb.appendLine(line)
        }
        return sb.toString()
    }

    suspend fun exportToJson(): String {
        val entries = entryDao.getAllEntriesOnce()
        // Pretty-printed. The root is an object holding items and version 1, a shape
        // importFromJson accepts.
        val gson = GsonBuilder().setPrettyPrinting().create()
        // id, favorite and strength are written out, but importFromJson reads none of them, so
        // they are not restored on re-import.
        val items = entries.map { e ->
            mapOf(
                "id" to e.id,
                "name" to e.name,
                "type" to e.type,
                "login" to e.login,
                "password" to e.password,
                "url" to e.url,
                "notes" to e.notes,
                "tags" to e.tags,
                "totpSecret" to e.totpSecret,
                "folderId" to e.folderId,
                "extraData" to e.extraData,
                "favorite" to e.favorite,
                "strength" to e.strength
            )
        }
        return gson.toJson(mapOf("items" to items, "version" to 1))
    }

    /**
     * Import z pliku CSV. Kolumny rozpoznawane po nagłówku (bez rozróżniania wielkości liter).
     */
    suspend fun importFromCsv(csvContent: String, clearExisting: Boolean = false): Int {
        // Deletion happens before any parsing, so it takes place even when no row ends up
        // imported.
        if (clearExisting) entryDao.deleteAll()
        // A quoted cell may hold line breaks (escapeCsv writes them): while a record has an odd
        // number of quotes, the next line belongs to it.
        val lines = csvContent.lines().fold(mutableListOf<String>()) { records, line ->
            if (records.lastOrNull()?.let { r -> r.count { it == '"' } % 2 == 1 } == true) records[records.lastIndex] += "\n" + line
            else records += line
            records
        }.filter { it.isNotBlank() }
        // A header and at least one data record must remain after blank records are dropped;
        // otherwise the result is 0.
        if (lines.size < 2) return 0

        val headerCols = parseCsvLine(lines.first()).map { it.trim().lowercase() }
        val colMap = CsvColumnMap.fromHeader(headerCols)

        // Debug: log imported headers and column mapping
        SecureLog.d("NorleNixImport", "CSV header=$headerCols")
        SecureLog.d("NorleNixImport", "Column map: NAME=${colMap.indexOf(CsvColumn.NAME)} TYPE=${colMap.indexOf(CsvColumn.TYPE)} LOGIN=${colMap.indexOf(CsvColumn.LOGIN)} PASSWORD=${colMap.indexOf(CsvColumn.PASSWORD)} URL=${colMap.indexOf(CsvColumn.URL)}")

        var imported = 0
        for (line in lines.drop(1)) {
            try {
                // Quoted line breaks from merged records stay inside their cell.
                val cols = parseCsvLine(line)
                val login = colMap.get(cols, CsvColumn.LOGIN)
                val password = colMap.get(cols, CsvColumn.PASSWORD)
                // Rows with no login, password or extraData (cards, notes) are skipped and not counted.
                if (login.isBlank() && password.isBlank() && colMap.get(cols, CsvColumn.EXTRA).isBlank()) continue

                val url = normalizeImportUrl(colMap.get(cols, CsvColumn.URL))
                val type = colMap.get(cols, CsvColumn.TYPE).ifBlank { "password" }
                val rawName = colMap.get(cols, CsvColumn.NAME)
                SecureLog.d("NorleNixImport", "Import: name='$rawName' type='$type' url='$url'")
                val name = if (rawName.isBlank()) {
                    url.ifBlank { "Wpis" }
                } else {
                    rawName
                }

                entryDao.insertEntry(
                    EntryEntity(
                        name = name,
                        type = type,
                        tags = colMap.get(cols, CsvColumn.TAGS).split(";").filter { it.isNotEmpty() },
                        notes = colMap.get(cols, CsvColumn.NOTES),
                        login = login,
                        password = password,
                        url = url,
                        totpSecret = colMap.get(cols, CsvColumn.TOTP),
                        folderId = colMap.get(cols, CsvColumn.FOLDER).toIntOrNull() ?: 0,
                        extraData = colMap.get(cols, CsvColumn.EXTRA)
                    )
                )
                imported++
            } catch (e: Exception) {
                // A failing row is logged and skipped without being counted; later rows still run.
                SecureLog.e("NorleNixImport", "Import error: ${e.message}")
            }
        }
        SecureLog.d("NorleNixImport", "Imported $imported entries from CSV")
        return imported
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun importFromJson(jsonContent: String, clearExisting: Boolean = false): Int {
        // Parsing to Any makes Gson build maps for objects, lists for arrays and Double for every
        // number, which is why the casts below target Map, List and Double.
        val gson = Gson()
        // Malformed JSON, or a root that is neither an object with "items" nor an array, returns 0
        // before anything is written.
        val data = try {
            gson.fromJson(jsonContent, Any::class.java)
        } catch (e: Exception) { null } ?: return 0
        val items = (data as? Map<String, Any>)?.get("items") as? List<Map<String, Any>>
            ?: data as? List<Map<String, Any>>
            ?: return 0
        // Unlike importFromCsv, existing entries are cleared only after the root shape has been
        // accepted.
        if (clearExisting) entryDao.deleteAll()
        var imported = 0
        for (item in items) {
            try {
                // login may be a plain string or a nested object. loginObj holds the object form,
                // which also supplies username, password, uris and totp.
                val loginObj = item["login"] as? Map<String, Any?>

                val rawLogin = item["login"] as? String
                val loginFromNestedUsername = (loginObj?.get("username") as? String)
                val loginFromUsername = item["username"] as? String
                // The order is the top-level login string, then login.username, and if that is
                // blank, the top-level username. For example, {"login":"","username":"u"} gives u.
                val login = (rawLogin ?: loginFromNestedUsername ?: "").ifBlank { loginFromUsername ?: "" }
                
                val rawPassword = item["password"] as? String
                val loginFromNestedPassword = (loginObj?.get("password") as? String)
                val rawPass = item["pass"] as? String
                // Same order as for login: password, then login.password, then pass if the result
                // is blank.
                val password = (rawPassword ?: loginFromNestedPassword ?: "").ifBlank { rawPass ?: "" }

                if (login.isBlank() && password.isBlank() && (item["extraData"] as? String).isNullOrBlank()) continue
                
                val rawUrl = item["url"] as? String
                val loginUris = loginObj?.get("uris") as? List<Map<String, Any?>>
                val loginUriValue = loginUris?.firstOrNull()?.get("uri") as? String
                val itemUriValue = item["uri"] as? String
                val itemWebsiteValue = item["website"] as? String
                val url = normalizeImportUrl(
                    rawUrl?.takeIf { it.isNotBlank() }
                        ?: loginUriValue?.takeIf { it.isNotBlank() }
                        ?: itemUriValue?.takeIf { it.isNotBlank() }
                        ?: itemWebsiteValue.orEmpty()
                )
                
                val rawName = item["name"] as? String
                val name = if (rawName.isNullOrBlank()) url.ifBlank { "Wpis" } else rawName
                
                entryDao.insertEntry(EntryEntity(
                    name = name,
                    type = item["type"] as? String ?: "password",
                    tags = (item["tags"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                    notes = item["notes"] as? String ?: "",
                    login = login,
                    password = password,
                    url = url,
                    totpSecret = (item["totpSecret"] as? String ?: "")
                        .ifBlank { loginObj?.get("totp") as? String ?: "" },
                    folderId = (item["folderId"] as? Double)?.toInt()
                        ?: (item["folderId"] as? Int)
                        ?: 0,
                    extraData = item["extraData"] as? String ?: ""
                ))
                imported++
            } catch (e: Exception) { /* skip bad entry */ }
        }
        return imported
    }

    private fun normalizeImportUrl(raw: String): String {
        val cleaned = raw.trim()
        if (cleaned.isBlank()) return ""
        if (cleaned.startsWith("androidapp://")) return cleaned

        val withScheme = if (cleaned.startsWith("http://") || cleaned.startsWith("https://")) {
            cleaned
        } else {
            "https://$cleaned"
        }

        // Cuts at the first '/', '?' or '#', so example.com?x=1 gives example.com, and a port such
        // as :8080 is kept.
        val withoutScheme = withScheme
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')

        return "https://$withoutScheme"
    }

    /**
     * Quotes a value only when it contains a comma, a quote or a line feed, doubling inner quotes:
     * a"b becomes "a""b". Any other value is written as is.
     */
    private fun escapeCsv(value: String): String {
        return if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            "\"${value.replace("\"", "\"\"")}\""
        } else value
    }

    /**
     * Splits one record into cells while honouring quotes. Every cell is trimmed, quoted ones
     * included, and an empty line yields one empty cell. For example, a,"b,""c""",d gives a, b,"c"
     * and d.
     */
    private fun parseCsvLine(line: String): List<String> {
        val result = mutableListOf<String>()
        var current = StringBuilder()
        var inQuotes = false
        // Set after a doubled quote has been written as one quote, so the loop drops that pair's
        // second quote.
        var skipNext = false
        for ((i, ch) in line.withIndex()) {
            if (skipNext) {
                skipNext = false
                continue
            }
            when {
                // A doubled quote inside a quoted cell stands for one literal quote
                ch == '"' && inQuotes && line.getOrNull(i + 1) == '"' -> {
                    current.append('"')
                    skipNext = true
                }
                // Any other quote toggles quoting and is not kept, even in the middle of a cell.
                ch == '"' -> inQuotes = !inQuotes
                ch == ',' && !inQuotes -> {
                    result.add(current.toString().trim())
                    current = StringBuilder()
                }
                else -> current.append(ch)
            }
        }
        // The last cell is added after the loop, so n unquoted commas give n+1 cells.
        result.add(current.toString().trim())
        return result
    }

    suspend fun savePasswordHistory(entryId: Int, newPassword: String) {
        // Check if previous last password is same (avoid duplicates if password didn't change)
        val lastHistory = passwordHistoryDao.getLastPassword(entryId)
        if (lastHistory?.password == newPassword) return
        
        passwordHistoryDao.insert(PasswordHistoryEntity(entryId = entryId, password = newPassword))
        // Trimming runs after the insert, so the new password is counted among those kept.
        passwordHistoryDao.keepLast10(entryId)
    }

    fun getPasswordHistory(entryId: Int): Flow<List<PasswordHistoryEntity>> {
        return passwordHistoryDao.getHistoryForEntry(entryId)
    }

    /**
     * Replaces rather than merges: all existing fields of the entry are deleted first, so an empty
     * list clears them. New rows are built without the incoming field ids.
     */
    suspend fun saveCustomFields(entryId: Int, fields: List<CustomFieldDef>) {
        customFieldDao.deleteFieldsForEntry(entryId)
        val entities = fields.map { cf ->
            CustomFieldEntity(
                entryId = entryId,
                name = cf.name,
                value = cf.value,
                fieldType = cf.fieldType
            )
        }
        if (entities.isNotEmpty()) {
            customFieldDao.insertFields(entities)
        }
    }

    /**
     * Seeds six sample entries only when the vault is empty; any existing entry makes this a
     * no-op.
     */
    suspend fun insertDemoEntries() {
        val count = entryDao.getEntryCount()
        if (count > 0) return
        
        val demos = listOf(
            EntryEntity(
                name = "Google", tags = listOf("słuzba"),
                login = "demo.user@mail.example", password = "Haslo123!@#",
                url = "https://accounts.google.com", strength = "strong"
            ),
            EntryEntity(
                name = "Facebook", tags = listOf("social"),
                login = "demo.user2@mail.example", password = "M0jeTajneHaslo",
                url = "https://facebook.com", strength = "strong"
            ),
            EntryEntity(
                name = "GitHub", tags = listOf("dev"),
                login = "demouser", password = "ghp_token_xyz",
                url = "https://github.com", strength = "strong"
            ),
            EntryEntity(
                name = "Allegro",
                login = "demo.user@mail.example", password = "Zakupy2024!",
                url = "https://allegro.pl", strength = "medium"
            ),
            EntryEntity(
                name = "Netflix",
                login = "demo.user3@mail.example", password = "123456",
                url = "https://netflix.com", strength = "weak"
            ),
            EntryEntity(
                name = "Lokalny Sklep", tags = listOf("słuzba"),
                login = "admin", password = "admin123",
                url = "https://sklep.example.com", strength = "very-weak",
                notes = "Do zmiany!"
            ),
        )
        for (e in demos) {
            entryDao.insertEntry(e)
        }
    }
}
