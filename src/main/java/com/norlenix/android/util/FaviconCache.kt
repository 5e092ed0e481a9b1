package com.norlenix.android.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Favicon-Anzeige für Einträge.
 *
 * Quellen-Reihenfolge beim Laden (load()):
 *   1. Lokaler Cache — ein Icon gilt 30 Tage als frisch.
 *   2. Nextcloud-Favicon-Proxy der eigenen Instanz (apps/norlenix/favicon).
 *      Liefert der Server kein Icon, wird ein Fehlversuch-Marker angelegt.
 *   3. Direktabruf https://{host}/favicon.ico.
 *   4. Dieselben Quellen für die übergeordnete Domäne.
 *
 * Sicherheit:
 *   - Hosts werden strikt validiert (nur a-z, 0-9, '.', '-'); andere
 *     Zeichen führen zu null — kein vom Nutzer eingegebener Müll in
 *     URLs.
 *   - Icons > 512 KB werden verworfen.
 */
object FaviconCache {
    /**
     * Thirty days is 2,592,000,000 ms, above Int.MAX_VALUE, so the leading 30L keeps the product
     * in Long.
     */
    private const val TTL_HIT_MS = 30L * 24 * 60 * 60 * 1000   // Icon-Datei
    private const val TTL_MISS_MS = 6L * 60 * 60 * 1000        // Fehlversuch-Marker
    private const val MAX_BYTES = 512 * 1024                   // sanitize favicon response

    /** Rückgabe: validierter Host (lowercase) oder null, wenn das
     * Eingabe-Feld keine Domäne enthält. Alles andere — Pfade,
     * Query-Strings, Sub-Pfade — wird abgeschnitten. */
    fun hostOf(rawUrl: String?): String? {
        if (rawUrl.isNullOrBlank()) return null
        val lower = rawUrl.trim().lowercase()
        // Android-App-Einträge ("androidapp://…") haben keine Domäne
        if (lower.startsWith("androidapp://")) return null
        var host = lower
            .removePrefix("https://").removePrefix("http://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringAfter('@')            // user@host → host
            .substringBefore(':')           // drop port
        host = host.removePrefix("www.")
        if (host.isBlank()) return null
        // Single-label names such as "localhost" are rejected.
        if (!host.contains('.')) return null          // zu kurz für Domäne
        // The result holds no '/', so it can be used as a file name inside the favicons folder and
        // unchanged in a URL.
        if (!host.matches(Regex("^[a-z0-9.-]+\$"))) return null
        return host
    }

    /** Absoluter Pfad zur .png-Datei für [host]. */
    private fun file(ctx: Context, host: String): File =
        File(File(ctx.filesDir, "favicons").apply { mkdirs() }, "$host.png")

    private fun missFile(ctx: Context, host: String): File =
        File(File(ctx.filesDir, "favicons").apply { mkdirs() }, "$host.miss")

    private fun fresh(f: File, ttl: Long): Boolean =
        f.exists() && (System.currentTimeMillis() - f.lastModified()) < ttl

    /** Dekodiertes Bitmap, nützlich für Compose-`Image`. */
    fun cachedBitmap(ctx: Context, host: String?): Bitmap? {
        // The host is validated again, so callers may pass raw values; the validated form keys
        // both the file and the freshness check.
        val h = host?.let { hostOf("https://$it") } ?: return null
        val f = file(ctx, h)
        // An expired icon yields null but stays on disk until a later successful fetch overwrites
        // it.
        if (!fresh(f, TTL_HIT_MS)) return null
        return try { BitmapFactory.decodeFile(f.absolutePath) } catch (_: Exception) { null }
    }

    /**
     * Liefert das Icon für [host] aus dem Cache oder lädt es nach;
     * null, wenn keines gefunden wurde.
     */
    suspend fun load(ctx: Context, host: String?): Bitmap? = withContext(Dispatchers.IO) {
        val h = host?.let { hostOf("https://$it") } ?: return@withContext null
        cachedBitmap(ctx, h)?.let { return@withContext it }
        // Fehlversuch-Marker vor jedem neuen Abruf entfernen.
        missFile(ctx, h).delete()
        // The bitmap is decoded from the file just written, so what is returned is exactly what is
        // cached.
        if (fetch(ctx, h)) cachedBitmap(ctx, h) else null
    }

    /**
     * Lädt das Icon für [host], ohne das Bitmap zurückzugeben.
     */
    suspend fun ensure(ctx: Context, host: String?) { load(ctx, host) }

    private fun fetch(ctx: Context, host: String): Boolean {
        // 1) Nextcloud-Proxy zuerst.
        if (fetchViaProxy(ctx, host)) return true

        // 2) Direkt beim Ziel. Seiten ohne favicon.ico (404)
        // scheitern leise.
        if (fetchDirect(host, ctx)) return true

        // 3) Parent-Domain-Fallback: login.example.com → example.com
        // Nur wenn [host] mindestens 3 Labels hat.
        val dot = host.indexOf('.')
        // Requires a second dot after the first, that is at least three labels:
        // "login.example.com" qualifies, "example.com" does not.
        if (dot > 0 && host.indexOf('.', dot + 1) > 0) {
            // Only the first label is dropped: "a.b.example.com" becomes "b.example.com".
            val parent = host.substring(dot + 1)
            // Wenn der Parent bereits einen frischen Cache hat, kopieren
            cachedBitmap(ctx, parent)?.let { return copyFromCache(it, host, ctx) }
            // Parent aktiv holen
            if (!fetchViaProxy(ctx, parent)) fetchDirect(parent, ctx)
            // Existiert jetzt ein frischer Cache-Eintrag für den Parent?
            // Wenn ja, kopieren.
            cachedBitmap(ctx, parent)?.let { return copyFromCache(it, host, ctx) }
        }
        return false
    }

    /** Speichert [bmp] als Icon für [host]. */
    private fun copyFromCache(bmp: Bitmap, host: String, ctx: Context): Boolean =
        try {
            val fos = FileOutputStream(file(ctx, host))
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()
            missFile(ctx, host).delete()
            true
        } catch (_: Exception) { false }

    /**
     * Nextcloud-Favicon-Proxy (apps/norlenix/favicon). Nicht-200, leere,
     * zu große oder nicht dekodierbare Antworten werden als Fehlversuch
     * notiert.
     */
    private fun fetchViaProxy(ctx: Context, host: String): Boolean {
        // Without a server URL or credentials the proxy is skipped and no miss marker is written.
        val server = NextcloudSync.serverUrl(ctx) ?: return false
        val auth = NextcloudSync.authHeader(ctx) ?: return false
        return try {
            val urlStr = "$server/index.php/apps/norlenix/favicon?domain=" +
                java.net.URLEncoder.encode(host, "UTF-8")
            val conn = java.net.URL(urlStr).openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", auth)
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.instanceFollowRedirects = true
            if (conn.responseCode != 200) {
                // The marker is an empty file; only its modification time carries information.
                conn.disconnect(); missFile(ctx, host).writeBytes(ByteArray(0)); return false
            }
            val bytes = conn.inputStream.use { it.readBytes() }
            conn.disconnect()
            if (bytes.isEmpty() || bytes.size > MAX_BYTES) {
                missFile(ctx, host).writeBytes(ByteArray(0)); return false
            }
            if (BitmapFactory.decodeByteArray(bytes, 0, bytes.size) == null) {
                missFile(ctx, host).writeBytes(ByteArray(0)); return false
            }
            // The raw response bytes are stored without re-encoding, even under a .png name;
            // decoding goes by content, not extension.
            file(ctx, host).writeBytes(bytes)
            missFile(ctx, host).delete() // Erfolg räumt Fehlversuch auf
            true
        } catch (_: Exception) { false }
    }

    /**
     * "Direkt beim Ziel": favicon.ico der besuchten Domäne abrufen und
     * sonst still aufgeben.
     */
    private fun fetchDirect(host: String, ctx: Context): Boolean =
        tryFetch("https://$host/favicon.ico", host, ctx)

    private fun tryFetch(imageUrl: String, host: String, ctx: Context): Boolean {
        return try {
            val conn = java.net.URL(imageUrl).openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.instanceFollowRedirects = true
            // Unlike the proxy path, direct failures leave no miss marker.
            if (conn.responseCode != 200) { conn.disconnect(); return false }
            val bytes = conn.inputStream.use { it.readBytes() }
            conn.disconnect()
            if (bytes.isEmpty() || bytes.size > MAX_BYTES) return false
            // Testweise dekodieren — scheitert das, ist das Icon-Format
            // für uns nicht nutzbar (z.B. SVG), und wir spielen keinen
            // Müll in den Cache.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return false
            file(ctx, host).writeBytes(bytes)
            missFile(ctx, host).delete() // Erfolg räumt Fehlversuche auf
            true
        } catch (_: Exception) { false }
    }

    /** Löscht alle Icons + Miss-Marker. */
    fun clear(ctx: Context) {
        // Deletes only the files directly in the folder; a missing folder yields a null list and
        // does nothing.
        File(ctx.filesDir, "favicons").apply { mkdirs() }.listFiles()?.forEach { it.delete() }
    }
}
