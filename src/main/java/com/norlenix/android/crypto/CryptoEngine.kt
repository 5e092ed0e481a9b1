/*
 * Encrypts a password vault with two key levels: a random 32-byte data key encrypts the entries
 * JSON, and a key-encryption key (KEK) derived from the master password wraps that data key. To
 * open a vault, the blob is validated, unlockDataKey derives the KEK from the stored salt and
 * parameters to unwrap the data key, and decryptVaultData then decrypts the data Wrap. Two
 * KDF/AEAD pairs are read: Argon2id with XChaCha20-Poly1305 through libsodium, and PBKDF2 with
 * AES-256-GCM through javax.crypto. Blobs written by create, migrate and password change use
 * Argon2id with XChaCha. Salts, KEKs and plaintext buffers are zeroed in finally blocks, while
 * returned data keys belong to the caller.
 */
package com.norlenix.android.crypto

import android.util.Base64
import com.norlenix.android.model.VaultBlob
import com.norlenix.android.model.Wrap
import com.google.gson.Gson
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.goterl.lazysodium.interfaces.AEAD
import com.goterl.lazysodium.interfaces.PwHash
import com.sun.jna.NativeLong
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class CryptoEngine {
    private val gson = Gson()
    private val secureRandom = SecureRandom()
    private val lazySodium = LazySodiumAndroid(SodiumAndroid())
    /**
     * One LazySodium instance serves as both the Argon2id hasher and the XChaCha AEAD; these two
     * fields only narrow it to the native interfaces called below.
     */
    private val pwHash: PwHash.Native = lazySodium
    private val aead: AEAD.Native = lazySodium

    companion object {
        private const val SALTBYTES = 16
        private const val KEYBYTES = 32
        private const val IVBYTES = 12
        /**
         * Tag length in bits, as GCMParameterSpec expects; TAG_BITS / 8 gives the 16-byte tag that
         * both AEADs append, so any valid ciphertext is at least 16 bytes.
         */
        private const val TAG_BITS = 128
        private const val DEF_OPS = 3
        /**
         * 67108864 bytes is 64 MiB (64 * 1024 * 1024), which lies inside the 8..512 MiB range that
         * validation accepts.
         */
        private const val DEF_MEM = 67108864
        private const val DEF_ITERATIONS = 600_000
        private const val AEAD_AES_GCM = "aes-256-gcm"
        private const val AEAD_XCHACHA = "xchacha20poly1305-ietf"
        private const val KDF_ARGON2ID = "argon2id"
        private const val KDF_PBKDF2 = "pbkdf2"
        /**
         * Each AAD is authenticated with the ciphertext, so a wrapped key cannot be decrypted as
         * vault data or the other way round: the tag check fails.
         */
        private const val AAD_VAULT = "norlenix-vault-v2"
        private const val AAD_WRAP = "norlenix-wrap"
    }

    // Blobs without an explicit AEAD fall back to the one implied by their KDF.
    fun effectiveAead(blob: VaultBlob): String {
        val aead = blob.aead
        if (aead != null) {
            // An explicit value must name one of the two AEADs, or this throws even when the KDF
            // is valid.
            if (aead == AEAD_XCHACHA || aead == AEAD_AES_GCM) return aead
            throw CryptoException("Nieobsługiwany AEAD")
        }
        // Example: aead null and kdf "pbkdf2" gives "aes-256-gcm"; aead null and kdf "argon2id"
        // gives XChaCha.
        return when (blob.kdf) {
            KDF_PBKDF2 -> AEAD_AES_GCM
            KDF_ARGON2ID -> AEAD_XCHACHA
            else -> throw CryptoException("Nieobsługiwany KDF")
        }
    }

    /**
     * Checks only structure and parameter ranges, throwing on the first failure; the tags are
     * verified later, during decryption.
     */
    fun validateBlob(blob: VaultBlob) {
        if (blob.v != 2) throw CryptoException("Nieobsługiwana wersja sejfu")
        if (blob.kdf != KDF_ARGON2ID && blob.kdf != KDF_PBKDF2) throw CryptoException("Nieobsługiwany KDF")
        // mem is in bytes, so the accepted range is 8388608..536870912.
        if (blob.kdf == KDF_ARGON2ID && (blob.ops !in 1..10 || blob.mem !in (8 * 1024 * 1024)..(512 * 1024 * 1024))) {
            throw CryptoException("Nieprawidłowe parametry Argon2id")
        }
        // For PBKDF2 the ops field holds the iteration count, and mem is not checked.
        if (blob.kdf == KDF_PBKDF2 && (blob.ops !in 100_000..2_000_000)) {
            throw CryptoException("Nieprawidłowe parametry PBKDF2")
        }
        // The salt is decoded only to check its length, then the copy is zeroed.
        decode(blob.saltM).also { if (it.size != SALTBYTES) throw CryptoException("Nieprawidłowa sól") }.fill(0)
        // Both wraps are checked against the same effective AEAD, because key and data share one
        // algorithm.
        validateWrap(blob.wrapM, effectiveAead(blob))
        validateWrap(blob.data, effectiveAead(blob))
    }

    /**
     * Example: an XChaCha wrap with a 12-byte nonce fails, and so does a 15-byte ciphertext, since
     * TAG_BITS / 8 = 16.
     */
    private fun validateWrap(wrap: Wrap, algorithm: String) {
        val nonce = decode(wrap.n)
        val ciphertext = decode(wrap.c)
        val expectedNonce = if (algorithm == AEAD_XCHACHA) 24 else IVBYTES
        if (nonce.size != expectedNonce || ciphertext.size < TAG_BITS / 8) {
            throw CryptoException("Nieprawidłowy szyfrogram")
        }
        nonce.fill(0)
        ciphertext.fill(0)
    }

    // --- KDF ---

    fun deriveKey(password: String, salt: ByteArray, ops: Int = DEF_OPS, mem: Int = DEF_MEM, kdf: String = KDF_ARGON2ID): ByteArray {
        // The salt length is checked before dispatch, so both KDFs always get exactly 16 bytes.
        if (salt.size != SALTBYTES) throw CryptoException("Nieprawidłowa sól")
        // ops means the Argon2 opslimit or the PBKDF2 iteration count, depending on kdf; mem is
        // used only by Argon2id.
        return when (kdf) {
            KDF_ARGON2ID -> deriveArgon2id(password, salt, ops, mem)
            KDF_PBKDF2 -> derivePbkdf2(password, salt, ops)
            else -> throw CryptoException("Nieobsługiwany KDF")
        }
    }

    private fun deriveArgon2id(password: String, salt: ByteArray, ops: Int, mem: Int): ByteArray {
        // This repeats the range check from validateBlob, so create, migrate and password change,
        // which skip validation, are bounded too.
        if (ops !in 1..10 || mem !in (8 * 1024 * 1024)..(512 * 1024 * 1024)) {
            throw CryptoException("Nieprawidłowe parametry Argon2id")
        }
        val pwd = password.toByteArray(Charsets.UTF_8)
        try {
            val output = ByteArray(KEYBYTES)
            // Writes a 32-byte key into output; mem is passed to libsodium in bytes, as a native
            // long.
            val ok = pwHash.cryptoPwHash(
                output, output.size,
                pwd, pwd.size,
                salt,
                ops.toLong(),
                NativeLong(mem.toLong()),
                PwHash.Alg.PWHASH_ALG_ARGON2ID13
            )
            if (!ok) throw CryptoException("Nie udało się wyprowadzić klucza")
            return output
        } finally {
            // Only this UTF-8 copy can be wiped; the immutable password String still holds the
            // text.
            pwd.fill(0)
        }
    }

    private fun derivePbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray {
        if (iterations !in 100_000..2_000_000) throw CryptoException("Nieprawidłowe parametry PBKDF2")
        val chars = password.toCharArray()
        val spec = PBEKeySpec(chars, salt, iterations, 256)
        return try {
            // HMAC-SHA256 with a 256-bit key length gives 32 encoded bytes, the same size as
            // KEYBYTES.
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    // --- Random ---

    fun randomSalt(): ByteArray = ByteArray(SALTBYTES).also { secureRandom.nextBytes(it) }
    fun randomKey(): ByteArray = ByteArray(KEYBYTES).also { secureRandom.nextBytes(it) }
    /**
     * GCM uses a 12-byte IV, while XChaCha takes a 24-byte nonce; decrypt uses that length
     * difference to tell the algorithms apart when none is given.
     */
    private fun randomIv(): ByteArray = ByteArray(IVBYTES).also { secureRandom.nextBytes(it) }
    private fun randomXNonce(): ByteArray = ByteArray(24).also { secureRandom.nextBytes(it) }

    // --- AES-GCM ---

    private fun aesEncrypt(data: ByteArray, key: ByteArray, aad: ByteArray): Pair<ByteArray, ByteArray> {
        // A fresh random IV is made on each call, because GCM must never reuse an IV under the
        // same key.
        val iv = randomIv()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        if (aad.isNotEmpty()) cipher.updateAAD(aad)
        // doFinal returns the ciphertext with the 16-byte tag appended, the same layout libsodium
        // produces.
        val ct = cipher.doFinal(data)
        return Pair(iv, ct)
    }

    private fun aesDecrypt(iv: ByteArray, ct: ByteArray, key: ByteArray, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        if (aad.isNotEmpty()) cipher.updateAAD(aad)
        // On a wrong key, wrong AAD or a changed ciphertext, doFinal throws AEADBadTagException
        // rather than CryptoException.
        return cipher.doFinal(ct)
    }

    // --- XChaCha20-Poly1305 ---

    private fun xEncrypt(data: ByteArray, key: ByteArray, aadBytes: ByteArray): Pair<ByteArray, ByteArray> {
        if (key.size != KEYBYTES) throw CryptoException("Nieprawidłowy klucz")
        val nonce = randomXNonce()
        // The buffer holds plaintext plus the 16-byte tag; for example, a 32-byte data key becomes
        // 48 bytes.
        val ct = ByteArray(data.size + 16)
        val ctLen = longArrayOf(0)
        val ok = aead.cryptoAeadXChaCha20Poly1305IetfEncrypt(
            ct, ctLen, data, data.size.toLong(), aadBytes, aadBytes.size.toLong(), null, nonce, key
        )
        if (!ok) throw CryptoException("Szyfrowanie nie powiodło się")
        // The result is trimmed to the length libsodium reports.
        return Pair(nonce, ct.copyOf(ctLen[0].toInt()))
    }

    private fun xDecrypt(nonce: ByteArray, ct: ByteArray, key: ByteArray, aadBytes: ByteArray): ByteArray {
        // These checks come before the buffer is sized, because ct.size - 16 would be negative for
        // a short ciphertext.
        if (key.size != KEYBYTES || nonce.size != 24 || ct.size < TAG_BITS / 8) {
            throw CryptoException("Nieprawidłowy szyfrogram")
        }
        val pt = ByteArray(ct.size - 16)
        val ptLen = longArrayOf(0)
        val ok = aead.cryptoAeadXChaCha20Poly1305IetfDecrypt(
            pt, ptLen, null, ct, ct.size.toLong(), aadBytes, aadBytes.size.toLong(), nonce, key
        )
        // libsodium signals a tag mismatch by returning false, which becomes a CryptoException
        // here.
        if (!ok) throw CryptoException("Uwierzytelnienie szyfrogramu nie powiodło się")
        return pt.copyOf(ptLen[0].toInt())
    }

    // =========================================================================
    // Vault: Data Key Architecture
    // =========================================================================

    fun encryptVaultData(plaintext: String, dataKey: ByteArray, algorithm: String = AEAD_XCHACHA): Wrap {
        val ptBytes = plaintext.toByteArray(Charsets.UTF_8)
        return try {
            val (n, c) = when (algorithm) {
                // The vault AAD keeps this ciphertext from being accepted by unwrapDataKey.
                AEAD_XCHACHA -> xEncrypt(ptBytes, dataKey, AAD_VAULT.toByteArray(Charsets.UTF_8))
                AEAD_AES_GCM -> aesEncrypt(ptBytes, dataKey, AAD_VAULT.toByteArray(Charsets.UTF_8))
                else -> throw CryptoException("Nieobsługiwany AEAD")
            }
            Wrap(encode(n), encode(c))
        } finally {
            // The UTF-8 copy is zeroed whether encryption succeeds or throws.
            ptBytes.fill(0)
        }
    }

    fun decryptVaultData(wrap: Wrap, dataKey: ByteArray, algorithm: String? = null): String {
        val n = decode(wrap.n)
        val c = decode(wrap.c)
        return try {
            // With no algorithm given, a 24-byte nonce selects XChaCha; any other length, such as
            // 12, selects GCM.
            val algo = algorithm ?: if (n.size == 24) AEAD_XCHACHA else AEAD_AES_GCM
            val pt = when (algo) {
                AEAD_XCHACHA -> xDecrypt(n, c, dataKey, AAD_VAULT.toByteArray(Charsets.UTF_8))
                AEAD_AES_GCM -> aesDecrypt(n, c, dataKey, AAD_VAULT.toByteArray(Charsets.UTF_8))
                else -> throw CryptoException("Nieobsługiwany AEAD")
            }
            try {
                String(pt, Charsets.UTF_8)
            } finally {
                // The plaintext bytes are wiped, but the returned String still holds the decrypted
                // JSON.
                pt.fill(0)
            }
        } finally {
            n.fill(0)
            c.fill(0)
        }
    }

    /**
     * The data key passed in is not zeroed here; the caller keeps ownership of it.
     */
    fun wrapDataKey(dataKey: ByteArray, kek: ByteArray, algorithm: String = AEAD_XCHACHA): Wrap {
        val (n, c) = when (algorithm) {
            AEAD_XCHACHA -> xEncrypt(dataKey, kek, AAD_WRAP.toByteArray(Charsets.UTF_8))
            AEAD_AES_GCM -> aesEncrypt(dataKey, kek, AAD_WRAP.toByteArray(Charsets.UTF_8))
            else -> throw CryptoException("Nieobsługiwany AEAD")
        }
        return Wrap(encode(n), encode(c))
    }

    fun unwrapDataKey(wrap: Wrap, kek: ByteArray, algorithm: String? = null): ByteArray {
        val n = decode(wrap.n)
        val c = decode(wrap.c)
        return try {
            // The algorithm is inferred from nonce length in the same way as in decryptVaultData.
            val algo = algorithm ?: if (n.size == 24) AEAD_XCHACHA else AEAD_AES_GCM
            when (algo) {
                // Returns the raw data key, which the caller must zero after use.
                AEAD_XCHACHA -> xDecrypt(n, c, kek, AAD_WRAP.toByteArray(Charsets.UTF_8))
                AEAD_AES_GCM -> aesDecrypt(n, c, kek, AAD_WRAP.toByteArray(Charsets.UTF_8))
                else -> throw CryptoException("Nieobsługiwany AEAD")
            }
        } finally {
            n.fill(0)
            c.fill(0)
        }
    }

    // =========================================================================
    // Vault API
    // =========================================================================

    fun unlockDataKey(blob: VaultBlob, password: String): ByteArray {
        // Validation runs first, so bad parameters are rejected before the costly KDF runs.
        validateBlob(blob)
        val salt = decode(blob.saltM)
        // A wrong password just gives a different KEK, so it shows up as an authentication failure
        // in unwrapDataKey, not as a separate error.
        val kek = deriveKey(password, salt, blob.ops, blob.mem, blob.kdf)
        return try {
            unwrapDataKey(blob.wrapM, kek, effectiveAead(blob))
        } finally {
            salt.fill(0)
            kek.fill(0)
        }
    }

    /**
     * Returns only the blob; the data key from the pair is dropped.
     */
    fun createVaultBlob(masterPassword: String, entriesJson: String, ops: Int = DEF_OPS): VaultBlob =
        createVaultBlobWithKey(masterPassword, entriesJson, ops).first

    fun createVaultBlobWithKey(masterPassword: String, entriesJson: String, ops: Int = DEF_OPS): Pair<VaultBlob, ByteArray> {
        // The caller must zero the returned data key; only the salt and KEK are cleared here.
        val dataKey = randomKey()
        val saltM = randomSalt()
        // ops must be in 1..10 or deriveKey throws; it is stored in the blob's ops field.
        val kek = deriveKey(masterPassword, saltM, ops, DEF_MEM, KDF_ARGON2ID)
        try {
            val wrapM = wrapDataKey(dataKey, kek, AEAD_XCHACHA)
            // Entries are encrypted under the data key, not the KEK, so they depend on the
            // password only through the wrapped key.
            val data = encryptVaultData(entriesJson, dataKey, AEAD_XCHACHA)
            return Pair(
                VaultBlob(
                    v = 2, kdf = KDF_ARGON2ID, aead = AEAD_XCHACHA,
                    ops = ops, mem = DEF_MEM,
                    saltM = encode(saltM), wrapM = wrapM,
                    data = data
                ),
                dataKey
            )
        } finally {
            saltM.fill(0)
            kek.fill(0)
        }
    }

    fun openVault(blob: VaultBlob?, masterPassword: String): Pair<Boolean, List<Map<String, Any>>?> {
        // A null blob counts as success with no entries.
        if (blob == null) return Pair(true, null)
        var dataKey: ByteArray? = null
        return try {
            dataKey = unlockDataKey(blob, masterPassword)
            val json = decryptVaultData(blob.data, dataKey, effectiveAead(blob))
            // Any exception, including a wrong password or bad JSON, turns into (false, null);
            // JSON null gives (true, null) through the as? cast.
            val arr = gson.fromJson(json, List::class.java) as? List<Map<String, Any>>
            Pair(true, arr)
        } catch (e: Exception) {
            Pair(false, null)
        } finally {
            // The data key is zeroed on every path, including failures.
            dataKey?.fill(0)
        }
    }

    fun migrateLegacyBlob(blob: VaultBlob, password: String, dataKey: ByteArray): VaultBlob {
        // Only PBKDF2 blobs are rewritten; all other blobs come back unchanged.
        if (blob.kdf != KDF_PBKDF2) return blob
        // The data uses the blob's AEAD, as validateBlob checked.
        val json = decryptVaultData(blob.data, dataKey, effectiveAead(blob))
        val newSaltM = randomSalt()
        val newKek = deriveKey(password, newSaltM, DEF_OPS, DEF_MEM, KDF_ARGON2ID)
        try {
            // The data key is kept, so the caller's copy stays valid; copy keeps the other fields
            // and sets updatedAt in epoch milliseconds.
            return blob.copy(
                v = 2, kdf = KDF_ARGON2ID, aead = AEAD_XCHACHA,
                ops = DEF_OPS, mem = DEF_MEM,
                saltM = encode(newSaltM),
                wrapM = wrapDataKey(dataKey, newKek, AEAD_XCHACHA),
                data = encryptVaultData(json, dataKey, AEAD_XCHACHA),
                updatedAt = System.currentTimeMillis()
            )
        } finally {
            newSaltM.fill(0)
            newKek.fill(0)
        }
    }

    fun changeMasterPassword(oldBlob: VaultBlob, oldPassword: String, newPassword: String): VaultBlob {
        // Unlocking with the old password is the only check on it; failure throws before anything
        // new is derived.
        val dataKey = unlockDataKey(oldBlob, oldPassword)
        val dataAlg = effectiveAead(oldBlob)
        val json = decryptVaultData(oldBlob.data, dataKey, dataAlg)
        val newSaltM = randomSalt()
        val newKek = deriveKey(newPassword, newSaltM, DEF_OPS, DEF_MEM, KDF_ARGON2ID)
        try {
            // The same data key is rewrapped under the new KEK, and the entries are re-encrypted
            // with a fresh nonce under XChaCha.
            return oldBlob.copy(
                v = 2, kdf = KDF_ARGON2ID, aead = AEAD_XCHACHA,
                ops = DEF_OPS, mem = DEF_MEM,
                saltM = encode(newSaltM),
                wrapM = wrapDataKey(dataKey, newKek, AEAD_XCHACHA),
                data = encryptVaultData(json, dataKey, AEAD_XCHACHA),
                updatedAt = System.currentTimeMillis()
            )
        } finally {
            // This method unlocked the data key itself, so it zeroes the key here, unlike
            // createVaultBlobWithKey.
            dataKey.fill(0)
            newSaltM.fill(0)
            newKek.fill(0)
        }
    }

    // --- Helpers ---

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    /**
     * Base64 errors are mapped to CryptoException so that malformed fields fail with the same
     * exception type as other checks.
     */
    private fun decode(value: String): ByteArray = try {
        Base64.decode(value, Base64.NO_WRAP)
    } catch (e: IllegalArgumentException) {
        throw CryptoException("Nieprawidłowe kodowanie base64")
    }
}
