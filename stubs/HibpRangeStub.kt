// Stands in for the breach range API that util/HibpChecker calls (GET range/{first 5 hex of the SHA-1});
// HibpChecker reaches it when the system property norlenix.hibp.url is set to baseUrl.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest

/** [passwords] maps each breached password to the number of breaches it was seen in. */
class HibpRangeStub(private val passwords: Map<String, Int>) {

    private var server: HttpServer? = null

    /** The value for norlenix.hibp.url: HibpChecker appends the prefix to it. */
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}/range/"

    fun start(): Int {
        val hashes = passwords.map { (password, count) -> sha1(password) to count }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/range/") { ex ->
            try {
                val prefix = ex.requestURI.path.removePrefix("/range/").uppercase()
                if (!prefix.matches(Regex("[0-9A-F]{5}"))) {
                    ex.sendResponseHeaders(400, -1)
                } else {
                    // One "SUFFIX:COUNT" line for each password whose hash starts with the prefix.
                    val body = hashes.filter { it.first.startsWith(prefix) }
                        .joinToString("") { "${it.first.substring(5)}:${it.second}\r\n" }
                        .toByteArray(Charsets.UTF_8)
                    ex.responseHeaders.set("Content-Type", "text/plain")
                    ex.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                    if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
                }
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

    // Upper-case hex of the SHA-1 of the password's UTF-8 bytes, as the service lists them.
    private fun sha1(password: String): String =
        MessageDigest.getInstance("SHA-1").digest(password.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02X".format(it) }
}
