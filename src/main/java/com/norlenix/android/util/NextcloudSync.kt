/*
 * Keeps a Nextcloud server URL and login in one encrypted preferences file and uses them for
 * Basic-authenticated HTTP calls to a server app, in two independent modes: whole-vault sync and
 * per-entry sync. For the vault, pushWithConflictCheck first GETs the remote revision and only
 * PUTs when it equals the locally stored one. pullWithConflictCheck GETs the blob and imports it
 * through VaultSession unless local edits are unsynced. Both record the revision and the blob's
 * updatedAt after success, and the next call compares against that shared state. Failures come
 * back as string codes, false or an empty list, not as exceptions.
 */
package com.norlenix.android.util

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.model.VaultBlob
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NextcloudSync {

    /**
     * Credentials and sync state share this one file, so clearing it also resets the stored
     * revision and last-synced timestamp.
     */
    private const val PREFS = "norlenix_nextcloud"
    private const val KEY_URL = "nc_url"
    private const val KEY_USER = "nc_user"
    private const val KEY_PASS = "nc_pass"
    /**
     * Revision and blob updatedAt of the last successful push or pull; both read as 0 until a
     * first sync succeeds.
     */
    private const val KEY_VAULT_REVISION = "vault_revision"
    private const val KEY_LAST_SYNCED_UPDATED_AT = "vault_last_synced_updated_at"

    /**
     * Builds a new instance on every call. Keys are encrypted deterministically (SIV) so lookups
     * by name still work, and values use GCM.
     */
    private fun prefs(context: Context) = EncryptedSharedPreferences.create(
        context, PREFS,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Every one of the three values must be non-blank, so a password made only of spaces counts as
     * not configured.
     */
    fun isConfigured(context: Context): Boolean {
        val p = prefs(context)
        return !p.getString(KEY_URL, "").isNullOrBlank() &&
               !p.getString(KEY_USER, "").isNullOrBlank() &&
               !p.getString(KEY_PASS, "").isNullOrBlank()
    }

    fun saveConfig(context: Context, serverUrl: String, username: String, password: String) {
        prefs(context).edit()
            .putString(KEY_URL, serverUrl.trim().trimEnd('/'))
            .putString(KEY_USER, username.trim())
            .putString(KEY_PASS, password)
            .apply()
    }

    /**
     * Also removes KEY_VAULT_REVISION, so a later push compares against revision 0.
     */
    fun clearConfig(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /**
     * A blank value maps to null, which every URL builder passes on as "not configured".
     */
    fun serverUrl(context: Context): String? =
        prefs(context).getString(KEY_URL, "")?.takeIf { it.isNotBlank() }

    /**
     * HTTP Basic value is Base64 of "user:pass" in UTF-8. For user "a" and password "b" that gives
     * "Basic YTpi".
     */
    fun authHeader(context: Context): String? {
        val user = prefs(context).getString(KEY_USER, "").orEmpty()
        val pass = prefs(context).getString(KEY_PASS, "").orEmpty()
        if (user.isBlank() || pass.isBlank()) return null
        val creds = Base64.getEncoder()
            .encodeToString("$user:$pass".toByteArray(Charsets.UTF_8))
        return "Basic $creds"
    }

    private fun vaultUrl(context: Context): String? {
        val base = serverUrl(context) ?: return null
        return "$base/index.php/apps/norlenix/vault"
    }

    data class SyncResult(val ok: Boolean, val pulled: Int = 0, val pushed: Int = 0, val error: String? = null)

    /**
     * A missing revision counts as 0. The payload may be a JSON string holding a serialized blob
     * or an embedded object. A null payload yields a response with a null blob. Any parse
     * exception returns null, which callers treat as an error.
     */
    private fun parseVaultResponse(body: String): VaultResponse? = try {
        val json = gson.fromJson(body, JsonObject::class.java)
        val revision = json.get("revision")?.asLong ?: 0L
        val payload = json.get("payload")
        val blob = when {
            payload == null || payload.isJsonNull -> null
            payload.isJsonPrimitive -> gson.fromJson(payload.asString, VaultBlob::class.java)
            payload.isJsonObject -> gson.fromJson(payload, VaultBlob::class.java)
            else -> null
        }
        // A blob without ciphertext is treated as an unreadable response
        if (blob != null && blob.wrapM.c.isBlank()) null else VaultResponse(blob, revision)
    } catch (_: Exception) {
        null
    }

    /**
     * blob is null when the server holds no vault yet.
     */
    private data class VaultResponse(
        val blob: VaultBlob?,
        val revision: Long
    )

    /**
     * Initialized when the object is first accessed, before any method here can run, so its
     * position below parseVaultResponse has no effect.
     */
    private val gson = Gson()

    /**
     * String outcome codes returned by pushWithConflictCheck; PullResult uses the same values for
     * pulls.
     */
    object PushResult {
        const val OK = "ok"
        const val CONFLICT = "conflict"
        const val ERROR = "error"
        const val NOT_CONFIGURED = "not_configured"
    }

    object PullResult {
        const val OK = "ok"
        const val CONFLICT = "conflict"
        const val ERROR = "error"
        const val NOT_CONFIGURED = "not_configured"
    }

    /**
     * Conflict, error and not-configured all collapse to false.
     */
    suspend fun push(context: Context): Boolean = withContext(Dispatchers.IO) {
        pushWithConflictCheck(context) == PushResult.OK
    }

    /**
     * Sends local changes using optimistic concurrency: read the server revision, compare it with
     * the stored one, then PUT with that revision as the base. A missing local blob is reported as
     * ERROR before configuration is checked.
     */
    suspend fun pushWithConflictCheck(context: Context): String = withContext(Dispatchers.IO) {
        val blob = VaultSession.exportBlob(context) ?: return@withContext PushResult.ERROR
        val url = vaultUrl(context) ?: return@withContext PushResult.NOT_CONFIGURED
        val auth = authHeader(context) ?: return@withContext PushResult.NOT_CONFIGURED

        // A device that never synced holds 0, which matches a server whose response lacks a
        // revision.
        val storedRevision = prefs(context).getLong(KEY_VAULT_REVISION, 0L)
        val remote = try {
            val getConn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", auth)
                setRequestProperty("OCS-APIREQUEST", "true")
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            // A non-200 status or an unparsable body aborts before any PUT, so nothing is written
            // without a known remote revision.
            if (getConn.responseCode == 200) {
                val body = getConn.inputStream.bufferedReader().use { it.readText() }
                getConn.disconnect()
                parseVaultResponse(body) ?: return@withContext PushResult.ERROR
            } else {
                getConn.disconnect()
                return@withContext PushResult.ERROR
            }
        } catch (_: Exception) {
            return@withContext PushResult.ERROR
        }
        // The server moved since our last sync, e.g. stored 5 and remote 6: report CONFLICT and
        // send nothing.
        if (remote.revision != storedRevision) return@withContext PushResult.CONFLICT

        return@withContext try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                setRequestProperty("Authorization", auth)
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("OCS-APIREQUEST", "true")
                doOutput = true
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            // The blob is serialized to a JSON string nested inside the outer JSON, the string
            // form parseVaultResponse also accepts. baseRevision lets the server answer 409 if the
            // vault changed between the GET and this PUT.
            val payload = gson.toJson(mapOf(
                "payload" to gson.toJson(blob),
                "baseRevision" to remote.revision
            ))
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)); it.flush() }
            val code = conn.responseCode
            // The body is only read on success; other status codes are decided by code alone.
            val newBody = if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else ""
            conn.disconnect()
            when {
                code == 409 -> PushResult.CONFLICT
                code in 200..299 -> {
                    // Takes the server's new revision if returned, otherwise assumes one step on,
                    // e.g. remote 6 becomes 7.
                    val nextRevision = try {
                        gson.fromJson(newBody, JsonObject::class.java).get("revision")?.asLong ?: (remote.revision + 1)
                    } catch (_: Exception) {
                        remote.revision + 1
                    }
                    // Recording the pushed blob's updatedAt marks local edits up to that time as
                    // synced for pullWithConflictCheck.
                    prefs(context).edit()
                        .putLong(KEY_VAULT_REVISION, nextRevision)
                        .putLong(KEY_LAST_SYNCED_UPDATED_AT, blob.updatedAt)
                        .apply()
                    PushResult.OK
                }
                else -> PushResult.ERROR
            }
        } catch (_: Exception) {
            PushResult.ERROR
        }
    }

    /**
     * Replaces the local vault with the server's copy unless that would discard local edits not
     * yet pushed.
     */
    suspend fun pullWithConflictCheck(context: Context): String = withContext(Dispatchers.IO) {
        val url = vaultUrl(context) ?: return@withContext PullResult.NOT_CONFIGURED
        val auth = authHeader(context) ?: return@withContext PullResult.NOT_CONFIGURED
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", auth)
                setRequestProperty("OCS-APIREQUEST", "true")
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            if (conn.responseCode != 200) { conn.disconnect(); return@withContext PullResult.ERROR }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val remote = parseVaultResponse(body) ?: return@withContext PullResult.ERROR
            // An empty server vault counts as ERROR here, not as nothing to pull.
            val remoteBlob = remote.blob ?: return@withContext PullResult.ERROR

            // With no local blob, the unsynced-edit check is skipped and the remote blob is always
            // imported.
            val localBlob = VaultSession.exportBlob(context)
            val storedRevision = prefs(context).getLong(KEY_VAULT_REVISION, 0L)
            val lastSyncedUpdatedAt = prefs(context).getLong(KEY_LAST_SYNCED_UPDATED_AT, 0L)

            // With unsynced local edits (updatedAt newer than the last synced one) nothing is
            // imported: a server revision that differs from ours is a conflict, since both sides
            // moved; an unchanged one holds nothing newer, and the edits stay for the next push.
            // Otherwise the remote blob replaces the local vault.
            if (localBlob != null &&
                localBlob.updatedAt > lastSyncedUpdatedAt
            ) {
                // Example: last synced 100, local updatedAt 150, stored revision 5. Remote 5 gives
                // OK without importing; remote 6 gives CONFLICT.
                return@withContext if (remote.revision != storedRevision) PullResult.CONFLICT else PullResult.OK
            }

            // Import runs before the preferences update, so if it throws the stored revision stays
            // unchanged and ERROR is returned.
            VaultSession.importBlob(context, remoteBlob)
            // Later local edits count as unsynced only once their updatedAt exceeds the remote
            // blob's value stored here.
            prefs(context).edit()
                .putLong(KEY_VAULT_REVISION, remote.revision)
                .putLong(KEY_LAST_SYNCED_UPDATED_AT, remoteBlob.updatedAt)
                .apply()
            PullResult.OK
        } catch (_: Exception) {
            PullResult.ERROR
        }
    }

    // ── Entry-level sync ──────────────────────────────────────────────────────

    data class RemoteEntry(
        val uuid: String,
        val encryptedData: String,
        val revisionDate: Long,
        val deletedDate: Long?
    )

    /**
     * Like vaultUrl, these endpoint builders return null when no server URL is configured.
     */
    private fun entriesUrl(context: Context): String? {
        val base = serverUrl(context) ?: return null
        return "$base/index.php/apps/norlenix/entries"
    }

    private fun batchUrl(context: Context): String? {
        val base = serverUrl(context) ?: return null
        return "$base/index.php/apps/norlenix/entries/batch"
    }

    private fun entryDeleteUrl(context: Context): String? {
        val base = serverUrl(context) ?: return null
        return "$base/index.php/apps/norlenix/entry/delete"
    }

    /**
     * A since above 0 is sent as a query parameter; 0 or less fetches all entries. A failed
     * request and a server with no entries both yield an empty list.
     */
    suspend fun pullEntries(context: Context, since: Long = 0L): List<RemoteEntry> = withContext(Dispatchers.IO) {
        val baseUrl = entriesUrl(context) ?: return@withContext emptyList()
        val auth = authHeader(context) ?: return@withContext emptyList()
        try {
            val url = if (since > 0) "$baseUrl?since=$since" else baseUrl
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", auth)
                setRequestProperty("OCS-APIREQUEST", "true")
                connectTimeout = 10_000
                // The read timeout is longer than for single-object calls because the response
                // holds many entries.
                readTimeout = 15_000
            }
            if (conn.responseCode != 200) { conn.disconnect(); return@withContext emptyList() }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val json = gson.fromJson(body, JsonObject::class.java)
            val arr = json.getAsJsonArray("entries") ?: return@withContext emptyList()
            // Elements are parsed one by one and a malformed one is dropped rather than failing
            // the list. Missing fields default to "" or 0, and deletedDate is null when absent or
            // JSON null.
            arr.mapNotNull { el ->
                try {
                    val o = el.asJsonObject
                    RemoteEntry(
                        uuid          = o.get("uuid")?.asString ?: "",
                        encryptedData = o.get("encryptedData")?.asString ?: "",
                        revisionDate  = o.get("revisionDate")?.asLong ?: 0L,
                        deletedDate   = if (o.has("deletedDate") && !o.get("deletedDate").isJsonNull)
                            o.get("deletedDate").asLong else null
                    )
                } catch (_: Exception) { null }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * An empty list returns true without a request. Gson writes RemoteEntry under its property
     * names and, by default, omits a null deletedDate.
     */
    suspend fun pushEntries(context: Context, entries: List<RemoteEntry>): Boolean = withContext(Dispatchers.IO) {
        if (entries.isEmpty()) return@withContext true
        val url = batchUrl(context) ?: return@withContext false
        val auth = authHeader(context) ?: return@withContext false
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                setRequestProperty("Authorization", auth)
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("OCS-APIREQUEST", "true")
                doOutput = true
                connectTimeout = 10_000
                readTimeout = 15_000
            }
            val payload = gson.toJson(mapOf("entries" to entries))
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)); it.flush() }
            val code = conn.responseCode
            conn.disconnect()
            // Any 2xx status counts as success; the response body is not read.
            code in 200..299
        } catch (_: Exception) { false }
    }

    /**
     * Marks one entry deleted via PUT, sending its uuid with the device's current time in
     * milliseconds as revisionDate.
     */
    suspend fun deleteEntry(context: Context, uuid: String): Boolean = withContext(Dispatchers.IO) {
        val url = entryDeleteUrl(context) ?: return@withContext false
        val auth = authHeader(context) ?: return@withContext false
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                setRequestProperty("Authorization", auth)
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("OCS-APIREQUEST", "true")
                doOutput = true
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            val now = System.currentTimeMillis()
            val payload = gson.toJson(mapOf("uuid" to uuid, "revisionDate" to now))
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)); it.flush() }
            val code = conn.responseCode
            conn.disconnect()
            code in 200..299
        } catch (_: Exception) { false }
    }
}
