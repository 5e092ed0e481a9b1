/*
 * Merges the server's encrypted per-entry records into the local entry table, then uploads the
 * local entries the server lacks. Guards come first: sync must be configured, the vault unlocked
 * and the repository present. Then one pull, a merge loop keyed by sync UUID, and a single push
 * batch. Each outcome emits a localized toast and reports a status string through onDone, except a
 * null repository, which returns with neither. VaultSession must stay unlocked for the decrypt and
 * encrypt calls.
 */
package com.norlenix.android.ui.screens

import android.content.Context
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.local.EntryEntity
import com.norlenix.android.util.LocaleHelper
import com.norlenix.android.util.NextcloudSync
import com.norlenix.android.util.SecureLog
import java.util.UUID

/**
 * Per-entry pull sync: pull entries from the server, decrypt each entry and merge
 * into the local DB. Local entries are inserted if absent, updated if the server
 * version has a newer revision date and removed if deleted on the server. Local
 * entries not on the server are encrypted and pushed.
 */
suspend fun VaultViewModel.syncPullPerEntry(
    context: Context,
    onDone: (String) -> Unit
) {
    // This is checked before the unlock test, so an unconfigured app reports "not_configured" even
    // while locked.
    if (!NextcloudSync.isConfigured(context)) {
        _toastMessage.emit(LocaleHelper.tSync("toast_not_configured"))
        onDone("not_configured"); return
    }
    if (!VaultSession.isUnlocked()) {
        _toastMessage.emit(LocaleHelper.tSync("toast_unlock_first"))
        onDone("locked"); return
    }
    // A null repository returns without calling onDone, so the caller receives no status.
    val repo = repository ?: return

    try {
        // Step 1: Pull entries from server
        val serverEntries = NextcloudSync.pullEntries(context, 0)
        // An empty server list ends the run here, so no local entries are pushed in this call.
        if (serverEntries.isEmpty()) {
            _toastMessage.emit(LocaleHelper.tSync("toast_no_entries_server"))
            onDone("empty"); return
        }

        // Step 2: Get all local entries
        val localEntries = repo.entryDao.getAllEntriesOnce()
        // Rows with a blank syncUuid are left out of the lookup and handled by the push step. If
        // two rows share a UUID, associateBy keeps the last one.
        val localByUuid = localEntries.filter { it.syncUuid.isNotBlank() }.associateBy { it.syncUuid }

        // Only these counts and the push count reach the result toast; deletions are not counted.
        var added = 0; var updated = 0

        // Step 3: Merge server entries
        for (se in serverEntries) {
            // A record without a UUID cannot be matched and is also left out of serverUuids below.
            if (se.uuid.isBlank()) continue
            val existing = localByUuid[se.uuid]

            // A tombstone deletes the local copy whatever its revision date; with no local copy
            // nothing happens.
            if (se.deletedDate != null) {
                // Server says deleted
                if (existing != null) {
                    repo.entryDao.deleteEntryById(existing.id)
                }
                continue
            }

            // Decrypt and import
            val decryptedJson = try {
                // A record that fails to decrypt leaves its local row untouched, and because its
                // UUID is in serverUuids it is not pushed back either.
                VaultSession.decryptEntry(se.encryptedData)
            } catch (_: Exception) {
                // Decryption failed — skip this entry
                continue
            }
            // Gson turns a JSON object into a map with numbers as Double, so folderId goes through
            // Number.toInt(). A non-object payload makes the cast yield null, and the record is
            // skipped.
            @Suppress("UNCHECKED_CAST")
            val map = gson.fromJson(decryptedJson, Map::class.java) as? Map<String, Any?> ?: continue

            // On insert, missing fields take fixed defaults, such as type "password", strength
            // "strong", matchType "base" and folderId 0.
            if (existing == null) {
                // New entry — insert
                val tagsList = (map["tags"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                val entity = EntryEntity(
                    name = map["name"] as? String ?: "",
                    type = map["type"] as? String ?: "password",
                    tags = tagsList,
                    notes = map["notes"] as? String ?: "",
                    login = map["login"] as? String ?: "",
                    password = map["password"] as? String ?: "",
                    url = map["url"] as? String ?: "",
                    strength = map["strength"] as? String ?: "strong",
                    folderId = (map["folderId"] as? Number)?.toInt() ?: 0,
                    favorite = map["favorite"] as? Boolean ?: false,
                    totpSecret = map["totpSecret"] as? String ?: "",
                    extraData = map["extraData"] as? String ?: "",
                    matchType = map["matchType"] as? String ?: "base",
                    syncUuid = se.uuid,
                    revisionDate = se.revisionDate,
                )
                repo.entryDao.insertEntry(entity)
                added++
            } else if (se.revisionDate > existing.revisionDate) {
                // Server is newer — update
                val tagsList = (map["tags"] as? List<*>)?.filterIsInstance<String>() ?: existing.tags
                // The update runs only when the server date is strictly newer, so equal dates of
                // 1000 and 1000 keep the local row. Missing fields keep the local values, and
                // syncedDate is set to the server revision.
                repo.entryDao.updateEntry(existing.copy(
                    name = map["name"] as? String ?: existing.name,
                    type = map["type"] as? String ?: existing.type,
                    tags = tagsList,
                    notes = map["notes"] as? String ?: existing.notes,
                    login = map["login"] as? String ?: existing.login,
                    password = map["password"] as? String ?: existing.password,
                    url = map["url"] as? String ?: existing.url,
                    strength = map["strength"] as? String ?: existing.strength,
                    folderId = (map["folderId"] as? Number)?.toInt() ?: existing.folderId,
                    favorite = map["favorite"] as? Boolean ?: existing.favorite,
                    totpSecret = map["totpSecret"] as? String ?: existing.totpSecret,
                    extraData = map["extraData"] as? String ?: existing.extraData,
                    matchType = map["matchType"] as? String ?: existing.matchType,
                    revisionDate = se.revisionDate,
                    syncedDate = se.revisionDate,
                ))
                updated++
            }
        }

        // Step 4: Encrypt and push local entries not on server
        val serverUuids = serverEntries.mapNotNull { it.uuid.takeIf { u -> u.isNotBlank() } }.toSet()
        // Candidates come from the snapshot taken before the merge, so rows inserted above are not
        // pushed back.
        val toPush = localEntries.filter { it.syncUuid.isBlank() || !serverUuids.contains(it.syncUuid) }
        if (toPush.isNotEmpty()) {
            val pushEntries = toPush.map { le ->
                val uuid = le.syncUuid.ifBlank { UUID.randomUUID().toString() }
                // The same timestamp becomes both the remote and the local revisionDate, so the
                // next pull sees them as equal and does not rewrite the row.
                val now = System.currentTimeMillis()
                // The keys mirror what the merge reads back; "id" is sent as well, but the merge
                // ignores it.
                val obj = mapOf(
                    "id" to le.id,
                    "name" to le.name,
                    "type" to le.type,
                    "login" to le.login,
                    "password" to le.password,
                    "url" to le.url,
                    "notes" to le.notes,
                    "tags" to le.tags,
                    "totpSecret" to le.totpSecret,
                    "folderId" to le.folderId,
                    "extraData" to le.extraData,
                    "favorite" to le.favorite,
                    "strength" to le.strength,
                    "matchType" to le.matchType,
                )
                val json = gson.toJson(obj)
                val encrypted = VaultSession.encryptEntry(json)
                // Passing deletedDate through lets a locally deleted row reach the server as a
                // tombstone.
                val remoteEntry = NextcloudSync.RemoteEntry(uuid, encrypted, now, le.deletedDate)
                // Update local entity with syncUuid so it's not pushed again
                repo.entryDao.updateEntry(le.copy(syncUuid = uuid, revisionDate = now))
                remoteEntry
            }
            NextcloudSync.pushEntries(context, pushEntries)
        }

        _toastMessage.emit(LocaleHelper.tSync("toast_sync_result", "imported" to added, "updated" to updated, "pushed" to toPush.size))
        onDone("ok")
    } catch (e: Exception) {
        // Any failure after the guards, including from the push, ends up here with status "error";
        // the local changes made before the failure are kept.
        SecureLog.e("NorleNix", "syncPullPerEntry error: ${e.message}", e)
        _toastMessage.emit(LocaleHelper.tSync("toast_sync_error", "msg" to (e.message ?: "")))
        onDone("error")
    }
}
