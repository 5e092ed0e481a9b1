package com.norlenix.android.crypto

import java.net.URLEncoder
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * TOTP codes as in RFC 6238: HMAC-SHA1, a 30-second step and 6 digits. Secrets are Base32; spaces
 * and letter case are ignored.
 */
object TotpGenerator {
    private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    // Null when a character is not Base32 or the secret gives no bytes.
    private fun decodeBase32(secret: String): ByteArray? {
        val clean = secret.replace(" ", "").trimEnd('=').uppercase()
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (ch in clean) {
            val v = BASE32.indexOf(ch)
            if (v < 0) return null
            buffer = (buffer shl 5) or v
            bits += 5
            if (bits >= 8) {
                out.write((buffer shr (bits - 8)) and 0xFF)
                bits -= 8
            }
        }
        return out.toByteArray().takeIf { it.isNotEmpty() }
    }

    fun isValidSecret(secret: String): Boolean = decodeBase32(secret) != null

    // The code for the 30-second step holding timeMillis; null for an invalid secret.
    fun generateCode(secret: String, timeMillis: Long = System.currentTimeMillis()): String? {
        val key = decodeBase32(secret) ?: return null
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 1000 / 30).array())
        // Dynamic truncation: the low 4 bits of the last byte pick 4 bytes, top bit cleared.
        val offset = hash[hash.size - 1].toInt() and 0x0F
        val binary = ((hash[offset].toInt() and 0x7F) shl 24) or
            ((hash[offset + 1].toInt() and 0xFF) shl 16) or
            ((hash[offset + 2].toInt() and 0xFF) shl 8) or
            (hash[offset + 3].toInt() and 0xFF)
        return (binary % 1_000_000).toString().padStart(6, '0')
    }

    // otpauth://totp/<name>?secret=<secret>, with the name URL-encoded (spaces as %20).
    fun generateOtpAuthUrl(name: String, secret: String): String =
        "otpauth://totp/${URLEncoder.encode(name, "UTF-8").replace("+", "%20")}?secret=$secret"
}
