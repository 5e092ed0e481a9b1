/*
 * Checks a password against the Pwned Passwords range API: it hashes the password with SHA-1,
 * sends only the first five hex characters and searches the returned lines for the rest. Any
 * network or parsing failure gives 0, the same as no match.
 */
package com.norlenix.android.util

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object HibpChecker {
    // The system property lets tests point the check at a local stand-in.
    private val API_URL: String get() = System.getProperty("norlenix.hibp.url", "https://api.pwnedpasswords.com/range/")

    /** Returns the number of times the password was found in breaches (0 = safe). */
    fun check(password: String): Int {
        return try {
            val sha1 = sha1(password)
            // The hash is 40 uppercase hex characters, so the prefix has 5 and the suffix 35.
            val prefix = sha1.substring(0, 5)
            val suffix = sha1.substring(5)

            val url = URL(API_URL + prefix)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Add-Padding", "true")
            conn.connectTimeout = 5000
            conn.readTimeout = 5000

            val reader = BufferedReader(InputStreamReader(conn.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                val parts = line!!.split(":")
                // Each response line has the form SUFFIX:COUNT, and a count that is not a number
                // gives 0.
                if (parts.size == 2 && parts[0].equals(suffix, ignoreCase = true)) {
                    return parts[1].toIntOrNull() ?: 0
                }
            }
            reader.close()
            0
        } catch (_: Exception) {
            0 // On error, assume not breached
        }
    }

    private fun sha1(input: String): String {
        val digest = MessageDigest.getInstance("SHA-1")
        val hash = digest.digest(input.toByteArray())
        // Kotlin's toByteArray uses UTF-8, and "%02x" keeps leading zeros, so each byte becomes
        // exactly two characters.
        return hash.joinToString("") { "%02x".format(it) }.uppercase()
    }
}
