// Stands in for the Nextcloud server with the app's endpoints under index.php/apps/norlenix/ (vault, entries,
// entries/batch, entry/delete, favicon), checking HTTP Basic auth against the user and app password it is given.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

class NextcloudStubServer(
    private val user: String,
    private val appPassword: String,
    private val iconsDir: File
) {

    /** One entry as the app sends and reads it; deletedDate is set once it is deleted. */
    data class Entry(val uuid: String, val encryptedData: String, val revisionDate: Long, val deletedDate: Long?)

    private class Batch(val entries: List<Entry>)

    private val gson = Gson()
    private val lock = Any()
    private var vaultPayload: String? = null
    private var vaultRevision = 0L
    private val entryMap = LinkedHashMap<String, Entry>()
    private var server: HttpServer? = null

    /** The vault's revision: 0 until the first push, then one more with each accepted push. */
    val revision: Long get() = synchronized(lock) { vaultRevision }

    /** The vault payload (the blob's JSON) of the last accepted push, null before. */
    val payload: String? get() = synchronized(lock) { vaultPayload }

    /** Every entry the server holds, deleted ones included. */
    val entries: List<Entry> get() = synchronized(lock) { entryMap.values.toList() }

    /** The server URL a user enters in the app (the app appends index.php/apps/norlenix/...). */
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 400, e.toString(), "text/plain")
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val expected = "Basic " + Base64.getEncoder()
            .encodeToString("$user:$appPassword".toByteArray(Charsets.UTF_8))
        if (ex.requestHeaders.getFirst("Authorization") != expected) return reply(ex, 401, "")
        val route = ex.requestURI.path.removePrefix("/index.php/apps/norlenix/")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        when ("${ex.requestMethod} $route") {
            // With no vault yet the answer is revision 0 and no payload, so the first push goes through.
            "GET vault" -> reply(ex, 200, synchronized(lock) { vaultJson() })
            "PUT vault" -> {
                val o = JsonParser.parseString(body).asJsonObject
                val out = synchronized(lock) {
                    // A push based on an older revision would overwrite another device's push.
                    if (o.get("baseRevision").asLong != vaultRevision) null
                    else {
                        vaultPayload = o.get("payload").asString
                        vaultRevision++
                        vaultJson()
                    }
                }
                if (out == null) reply(ex, 409, "") else reply(ex, 200, out)
            }
            "GET entries" -> {
                // Without since every entry is listed; deletions are listed too.
                val since = query["since"]?.toLong()
                val list = synchronized(lock) { entryMap.values.filter { since == null || it.revisionDate > since } }
                reply(ex, 200, gson.toJson(mapOf("entries" to list)))
            }
            "PUT entries/batch" -> {
                val batch = gson.fromJson(body, Batch::class.java)
                synchronized(lock) { batch.entries.forEach { entryMap[it.uuid] = it } }
                reply(ex, 200, "{}")
            }
            "PUT entry/delete" -> {
                val o = JsonParser.parseString(body).asJsonObject
                val uuid = o.get("uuid").asString
                val at = o.get("revisionDate").asLong
                synchronized(lock) {
                    // Kept as a deletion so that other devices learn of it through entries?since=.
                    entryMap[uuid] = (entryMap[uuid] ?: Entry(uuid, "", at, null)).copy(revisionDate = at, deletedDate = at)
                }
                reply(ex, 200, "{}")
            }
            "GET favicon" -> {
                val icon = File(iconsDir, "${query["domain"]}.png")
                if (icon.isFile) reply(ex, 200, icon.readBytes(), "image/png") else reply(ex, 404, "")
            }
            else -> reply(ex, 404, "")
        }
    }

    private fun vaultJson(): String = JsonObject().apply {
        addProperty("revision", vaultRevision)
        addProperty("payload", vaultPayload)
    }.toString()

    private fun reply(ex: HttpExchange, code: Int, text: String, type: String = "application/json") =
        reply(ex, code, text.toByteArray(Charsets.UTF_8), type)

    private fun reply(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        // A length of -1 tells the server there is no body.
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}

/**
 * Starts the stand-in alone on a free port and prints the address to enter in the app's Nextcloud screen.
 * Arguments: user, app password, icons folder (defaults: demo, demo-app-password, a new empty folder).
 */
fun main(args: Array<String>) {
    val server = NextcloudStubServer(
        args.getOrElse(0) { "demo" },
        args.getOrElse(1) { "demo-app-password" },
        args.getOrNull(2)?.let { File(it) } ?: java.nio.file.Files.createTempDirectory("norlenix-icons").toFile()
    )
    server.start()
    println("Nextcloud stand-in: ${server.baseUrl} (stop with Ctrl-C)")
}
