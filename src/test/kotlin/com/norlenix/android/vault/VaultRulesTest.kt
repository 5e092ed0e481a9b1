package com.norlenix.android.vault

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.norlenix.android.crypto.CryptoEngine
import com.norlenix.android.crypto.CryptoException
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.VaultRepository
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.model.VaultBlob
import com.norlenix.android.model.Wrap
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the vault rests on (blob checks, KDF/AEAD pairing, wrong password, PBKDF2 migration, reload). */
@RunWith(RobolectricTestRunner::class)
class VaultRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val engine = CryptoEngine()
    private val pw = "correct horse"
    private val xchacha = "xchacha20poly1305-ietf"

    // The previous test's activity is gone by now, so its database closes safely.
    @Before fun clean() { VaultSession.lock(); NorleNixDatabase.closeInstance() }

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun names() = runBlocking { VaultRepository(NorleNixDatabase.getInstance(ctx)).entryDao.getAllEntriesOnce().map { it.name } }
    private fun rejects(blob: VaultBlob) { assertThrows(CryptoException::class.java) { engine.validateBlob(blob) } }

    private fun aesGcm(key: ByteArray, aad: String, plain: ByteArray): Wrap {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        c.updateAAD(aad.toByteArray())
        return Wrap(b64(iv), b64(c.doFinal(plain)))
    }

    // A blob as an older install wrote it: PBKDF2-HMAC-SHA256 KEK; AES-GCM (no aead field) or the AEAD named.
    private fun legacyBlob(dataKey: ByteArray, aead: String?): VaultBlob {
        val salt = engine.randomSalt()
        val kek = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pw.toCharArray(), salt, 100_000, 256)).encoded
        val items = """[{"name":"Legacy","login":"jan","password":"old-pass"}]"""
        return VaultBlob(
            kdf = "pbkdf2", aead = aead, ops = 100_000, saltM = b64(salt),
            wrapM = if (aead == null) aesGcm(kek, "norlenix-wrap", dataKey) else engine.wrapDataKey(dataKey, kek, aead),
            data = if (aead == null) aesGcm(dataKey, "norlenix-vault-v2", items.toByteArray()) else engine.encryptVaultData(items, dataKey, aead),
        )
    }

    @Test
    fun blobValidationAndKdfAeadPairing() {
        val (blob, key) = engine.createVaultBlobWithKey(pw, "[]")
        engine.validateBlob(blob)
        rejects(blob.copy(v = 1))
        rejects(blob.copy(kdf = "scrypt"))
        rejects(blob.copy(ops = 11))
        rejects(blob.copy(mem = 4 * 1024 * 1024))
        rejects(blob.copy(kdf = "pbkdf2", ops = 1000))
        rejects(blob.copy(saltM = b64(ByteArray(8))))
        rejects(blob.copy(data = Wrap(blob.data.n, b64(ByteArray(8)))))
        rejects(blob.copy(aead = "rot13"))
        // The AEAD must fit both nonces: XChaCha's cannot pass as AES-GCM's, nor the reverse.
        rejects(blob.copy(aead = "aes-256-gcm"))
        rejects(blob.copy(aead = null, kdf = "pbkdf2", ops = 100_000))
        // Without an aead field the KDF decides.
        assertEquals(xchacha, engine.effectiveAead(blob.copy(aead = null)))
        assertEquals("aes-256-gcm", engine.effectiveAead(blob.copy(aead = null, kdf = "pbkdf2")))
        // The wrap and vault labels differ, so a wrapped key does not open as vault data.
        assertThrows(CryptoException::class.java) { engine.decryptVaultData(engine.wrapDataKey(key, key), key) }
    }

    @Test
    fun legacyPbkdf2BlobMigratesAndWrongPasswordIsRefused() = runBlocking {
        val dataKey = engine.randomKey()
        VaultSession.importBlob(ctx, legacyBlob(dataKey, null))
        assertFalse(VaultSession.unlock(ctx, "wrong horse"))
        assertFalse(VaultSession.isUnlocked())
        assertEquals("pbkdf2", VaultSession.exportBlob(ctx)!!.kdf)

        assertTrue(VaultSession.unlock(ctx, pw))
        assertArrayEquals(dataKey, VaultSession.currentDataKey())
        val migrated = VaultSession.exportBlob(ctx)!!
        assertEquals("argon2id" to xchacha, migrated.kdf to migrated.aead)
        assertEquals(listOf("Legacy"), names())
        assertEquals("Legacy", engine.openVault(migrated, pw).second!!.single()["name"])

        // A PBKDF2 blob that names XChaCha keeps its data under XChaCha too.
        VaultSession.lock()
        VaultSession.importBlob(ctx, legacyBlob(dataKey, xchacha))
        assertTrue(VaultSession.unlock(ctx, pw))
    }

    @Test
    fun unlockReloadsRoomOnlyAfterTheBlobWasReplaced() = runBlocking {
        VaultSession.createVault(ctx, pw)
        val repo = VaultRepository(NorleNixDatabase.getInstance(ctx))
        repo.addEntry("Saved", "jan", "s3cret")
        VaultSession.persistData(ctx, repo.exportToJson())
        // The blob's plaintext is a JSON array of item maps.
        assertEquals("Saved", engine.openVault(VaultSession.exportBlob(ctx), pw).second!!.single()["name"])
        repo.addEntry("Unsaved", "jan", "x")
        VaultSession.lock()
        assertFalse(VaultSession.verifyPassword(ctx, "wrong horse"))

        // This device wrote the blob: Room stays as it was.
        assertTrue(VaultSession.unlock(ctx, pw))
        assertEquals(listOf("Saved", "Unsaved"), names().sorted())
        VaultSession.lock()

        // A pull replaced the blob: the next unlock loads its items into Room.
        VaultSession.importBlob(ctx, engine.createVaultBlob(pw, """[{"name":"Remote","login":"ola","password":"y"}]"""))
        assertTrue(VaultSession.unlock(ctx, pw))
        assertEquals(listOf("Remote"), names())
        // Only a change of the items moves updatedAt: not the reload itself, nor a snapshot of the same items.
        val pulledAt = VaultSession.exportBlob(ctx)!!.updatedAt
        VaultSession.persistData(ctx, repo.exportToJson())
        assertEquals(pulledAt, VaultSession.exportBlob(ctx)!!.updatedAt)
        repo.addEntry("Edit", "jan", "z")
        VaultSession.persistData(ctx, repo.exportToJson())
        assertNotEquals(pulledAt, VaultSession.exportBlob(ctx)!!.updatedAt)
    }
}
