package com.norlenix.android.crypto

import android.content.Context
import com.norlenix.android.data.VaultRepository
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.model.VaultBlob
import com.norlenix.android.model.Wrap
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File

/**
 * Holds the data key of the open vault and keeps the encrypted vault (VaultBlob) as JSON in the
 * app's private files. The blob's plaintext is a JSON array of item maps.
 */
object VaultSession {
    private const val BLOB_FILE = "vault_blob.json"
    private const val PREFS = "norlenix_vault"
    // updatedAt of the last blob this device wrote itself
    private const val KEY_OWN_UPDATED_AT = "own_updated_at"

    private val engine = CryptoEngine()
    private val gson = Gson()
    @Volatile
    private var dataKey: ByteArray? = null

    private fun blobFile(context: Context) = File(context.filesDir, BLOB_FILE)
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasVault(context: Context): Boolean = blobFile(context).exists()

    fun isUnlocked(): Boolean = dataKey != null

    // A copy, so the caller may wipe it; null while locked.
    fun currentDataKey(): ByteArray? = dataKey?.copyOf()

    fun unlockWithDataKey(dataKey: ByteArray) {
        this.dataKey = dataKey
    }

    fun lock() {
        dataKey?.fill(0)
        dataKey = null
    }

    fun exportBlob(context: Context): VaultBlob? {
        val file = blobFile(context)
        if (!file.exists()) return null
        return gson.fromJson(file.readText(), VaultBlob::class.java)
    }

    // Stores the blob as it is; its updatedAt is kept.
    fun importBlob(context: Context, blob: VaultBlob) {
        blobFile(context).writeText(gson.toJson(blob))
    }

    // Stores a blob this device wrote and remembers its updatedAt, so unlock does not reload it.
    private fun storeOwn(context: Context, blob: VaultBlob) {
        importBlob(context, blob)
        prefs(context).edit().putLong(KEY_OWN_UPDATED_AT, blob.updatedAt).apply()
    }

    fun createVault(context: Context, password: String) {
        val (blob, key) = engine.createVaultBlobWithKey(password, "[]")
        storeOwn(context, blob)
        dataKey = key
    }

    /**
     * False on a wrong password or an unreadable blob. A PBKDF2 blob is migrated to Argon2id and
     * stored. When the stored blob is not the one this device last wrote (a pull replaced it), its
     * items replace the entries in Room.
     */
    suspend fun unlock(context: Context, password: String): Boolean {
        val stored = exportBlob(context) ?: return false
        return try {
            val key = engine.unlockDataKey(stored, password)
            val reload = stored.updatedAt != prefs(context).getLong(KEY_OWN_UPDATED_AT, 0L)
            val blob = engine.migrateLegacyBlob(stored, password, key)
            if (blob !== stored) storeOwn(context, blob)
            if (reload) {
                val aead = engine.effectiveAead(blob)
                val repo = VaultRepository(NorleNixDatabase.getInstance(context))
                repo.importFromJson(engine.decryptVaultData(blob.data, key, aead), clearExisting = true)
                // The same items in this device's own form, under the pulled updatedAt: no local edit.
                storeOwn(context, blob.copy(data = engine.encryptVaultData(itemsOf(repo.exportToJson()), key, aead)))
            }
            dataKey = key
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun itemsOf(json: String) = JsonParser.parseString(json).asJsonObject.get("items").toString()

    /**
     * Encrypts the "items" array of VaultRepository.exportToJson() output into the blob's data
     * with the session key. Does nothing while locked, without a vault, or when the items are the
     * ones the blob holds: updatedAt moves only with a real change of the items.
     */
    fun persistData(context: Context, json: String) {
        val key = dataKey ?: return
        val blob = exportBlob(context) ?: return
        val items = itemsOf(json)
        val aead = engine.effectiveAead(blob)
        if (engine.decryptVaultData(blob.data, key, aead) == items) return
        storeOwn(context, blob.copy(
            data = engine.encryptVaultData(items, key, aead),
            updatedAt = System.currentTimeMillis()
        ))
    }

    private fun key(): ByteArray = dataKey ?: throw CryptoException("Sejf jest zablokowany")

    // The per-entry ciphertext is the Gson form of a Wrap under the session data key.
    fun encryptEntry(json: String): String = gson.toJson(engine.encryptVaultData(json, key()))

    fun decryptEntry(data: String): String = engine.decryptVaultData(gson.fromJson(data, Wrap::class.java), key())

    // Checks the password against the stored blob; the session stays as it is.
    fun verifyPassword(context: Context, password: String): Boolean {
        val blob = exportBlob(context) ?: return false
        return try {
            engine.unlockDataKey(blob, password).fill(0)
            true
        } catch (e: Exception) {
            false
        }
    }

    // The data key stays the same, so PIN, biometric and autofill keys keep working.
    fun changeMasterPassword(context: Context, oldPassword: String, newPassword: String): Boolean {
        val blob = exportBlob(context) ?: return false
        return try {
            storeOwn(context, engine.changeMasterPassword(blob, oldPassword, newPassword))
            true
        } catch (e: Exception) {
            false
        }
    }
}
