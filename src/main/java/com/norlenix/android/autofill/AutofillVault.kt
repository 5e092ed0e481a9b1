/*
 * Reads, merges and writes back the autofill credential list that is stored encrypted inside the
 * blob held by VaultSession. Each path fetches the blob through VaultSession.exportBlob and
 * decrypts its data field with CryptoEngine under a data key. The resulting JSON maps become Cred
 * values. Writes re-serialize the full list, encrypt it, and pass a copy of the blob with only
 * data replaced to VaultSession.importBlob. readIfUnlocked, upsert and syncAll zero the key array
 * when done, so callers must not reuse the array they pass to upsert or syncAll; readWithDataKey
 * leaves its key intact.
 */
package com.norlenix.android.autofill

import android.content.Context
import com.norlenix.android.crypto.CryptoEngine
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.model.CardData
import com.norlenix.android.model.VaultBlob
import com.norlenix.android.util.FaviconCache
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object AutofillVault {

    data class Cred(
        val id: Long,
        val name: String,
        val login: String,
        val password: String,
        val url: String,
        val type: String = "password",
        val extraData: String = "",
        val totpSecret: String = "",
        val matchType: String = "base",
    )

    data class CardCred(
        val id: Long,
        val name: String,
        val cardNumber: String,
        val expiryMonth: String,
        val expiryYear: String,
        val cvv: String,
        val holder: String,
        val brand: String,
        val pin: String,
    )

    private val gson = Gson()
    private val engine = CryptoEngine()

    private fun blob(context: Context): VaultBlob? {
        return VaultSession.exportBlob(context)
    }

    fun canReadNow(): Boolean = VaultSession.isUnlocked()

    /**
     * JSON that is malformed or parses to null yields an empty list rather than an exception, but
     * failures inside decryptVaultData are not caught here.
     */
    private fun decryptEntries(blob: VaultBlob, dataKey: ByteArray): List<Cred> {
        val jsonStr = engine.decryptVaultData(blob.data, dataKey)
        val type = object : TypeToken<List<Map<String, Any?>>>() {}.type
        val raw: List<Map<String, Any?>> = try {
            gson.fromJson<List<Map<String, Any?>>>(jsonStr, type)!!
        } catch (_: Exception) { emptyList() }
        return raw.mapNotNull { m ->
            val pw = (m["password"] as? String).orEmpty()
            val lg = (m["login"] as? String).orEmpty()
            val tp = (m["type"] as? String) ?: "password"
            val ex = (m["extraData"] as? String).orEmpty()
            // Entries with both password and login blank are dropped unless they are cards
            // carrying extraData; for example, type "card" with empty login and password but
            // non-blank extraData is kept.
            if (pw.isBlank() && lg.isBlank() && !(tp.equals("card", true) && ex.isNotBlank())) null
            else Cred(
                // Gson reads untyped JSON numbers as Double
                id = (m["id"] as? Double)?.toLong() ?: 0L,
                name = (m["name"] as? String).orEmpty(),
                login = lg, password = pw,
                url = (m["url"] as? String).orEmpty(),
                type = tp,
                extraData = ex,
                totpSecret = (m["totpSecret"] as? String).orEmpty(),
                matchType = (m["matchType"] as? String) ?: "base",
            )
        }
    }

    /**
     * Returns null while no data key is available, an empty list when no blob exists, and
     * otherwise the decrypted entries.
     */
    fun readIfUnlocked(context: Context): List<Cred>? {
        val dataKey = VaultSession.currentDataKey() ?: return null
        val b = blob(context) ?: return emptyList()
        return try {
            decryptEntries(b, dataKey)
        } finally {
            dataKey.fill(0)
        }
    }

    /**
     * The caller keeps ownership of dataKey here, since this path does not zero it.
     */
    fun readWithDataKey(context: Context, dataKey: ByteArray): List<Cred> {
        val b = blob(context) ?: return emptyList()
        return decryptEntries(b, dataKey)
    }

    /**
     * Does nothing when no blob exists.
     */
    fun upsert(context: Context, dataKey: ByteArray, cred: Cred) {
        val b = blob(context) ?: return
        try {
            val current = decryptEntries(b, dataKey).toMutableList()
            val idx = if (cred.type.equals("card", true)) {
                // Cards are matched by the last digits of their number
                val cc = extractCardNumber(cred.extraData)
                // Both numbers are compared on their last 8 digits. The new number must have at
                // least 4 digits, so cards with missing or very short numbers never match and are
                // appended instead.
                current.indexOfFirst { it.type.equals("card", true) && extractCardNumber(it.extraData).takeLast(8) == cc.takeLast(8) && cc.takeLast(8).length >= 4 }
            } else {
                // Logins match ignoring case, and hosts must match as decided by sameHost.
                current.indexOfFirst { it.login.equals(cred.login, true) && sameHost(it.url, cred.url) }
            }
            if (idx >= 0) {
                val ex = current[idx]
                // Blank incoming fields keep the stored values. The existing id, login, type,
                // totpSecret and matchType are never replaced.
                current[idx] = ex.copy(
                    name = cred.name.ifBlank { ex.name },
                    password = cred.password.ifBlank { ex.password },
                    url = cred.url.ifBlank { ex.url },
                    extraData = cred.extraData.ifBlank { ex.extraData },
                )
            } else {
                // The new id is one above the current maximum: ids 3 and 7 give 8, and an empty
                // list gives 1.
                current.add(cred.copy(id = (current.maxOfOrNull { it.id } ?: 0L) + 1L))
            }
            // These keys are the same ones decryptEntries reads back.
            val newPlain = gson.toJson(current.map {
                mapOf("id" to it.id, "name" to it.name, "type" to it.type, "login" to it.login, "password" to it.password,
                    "url" to it.url, "extraData" to it.extraData, "totpSecret" to it.totpSecret, "matchType" to it.matchType)
            })
            val newData = engine.encryptVaultData(newPlain, dataKey)
            VaultSession.importBlob(context, b.copy(data = newData))
        } finally { dataKey.fill(0) }
    }

    /**
     * Replaces the whole stored list with creds as given, with no filtering or id assignment.
     */
    fun syncAll(context: Context, dataKey: ByteArray, creds: List<Cred>) {
        try {
            val plaintext = gson.toJson(creds.map { mapOf("id" to it.id, "name" to it.name, "type" to it.type, "login" to it.login, "password" to it.password,
                "url" to it.url, "extraData" to it.extraData, "totpSecret" to it.totpSecret, "matchType" to it.matchType) })
            val newData = engine.encryptVaultData(plaintext, dataKey)
            // Encryption has already run at this point; without a blob that result is discarded,
            // but the key is still zeroed.
            val existing = blob(context) ?: return
            VaultSession.importBlob(context, existing.copy(data = newData))
        } finally { dataKey.fill(0) }
    }

    /**
     * Returns only the digits of the card number, or an empty string for blank or unparseable
     * input.
     */
    private fun extractCardNumber(extraData: String): String {
        if (extraData.isBlank()) return ""
        return try {
            gson.fromJson(extraData, CardData::class.java)?.cardNumber?.filter { it.isDigit() }.orEmpty()
        } catch (_: Exception) { "" }
    }

    private fun sameHost(a: String, b: String): Boolean {
        // App URIs are compared whole, ignoring case. Any other URL needs a non-null host on both
        // sides, so two unparseable URLs never match.
        if (a.startsWith("androidapp://") || b.startsWith("androidapp://")) return a.equals(b, true)
        val ha = FaviconCache.hostOf(a) ?: return false
        val hb = FaviconCache.hostOf(b) ?: return false
        return ha == hb
    }
}
