/*
 * Stand-in for the Google Drive v3 REST API (a server that can't be had here): a small HTTP server
 * on loopback that keeps files of the app data folder in memory and answers the calls that
 * GoogleDriveBackup makes: list by name (newest modifiedTime first), create, PATCH media upload
 * and alt=media download. A token that the Identity stand-in did not grant, or that has gone
 * stale, gets 401. Point GoogleDriveBackup at it with the system property qlog.drive.base.
 */
package drive

import com.google.android.gms.auth.api.identity.GrantedTokens
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class DriveServer {
    private class DriveFile(val id: String, val name: String, var modified: Long, var content: ByteArray = ByteArray(0))

    private val files = mutableListOf<DriveFile>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Starts serving and sets qlog.drive.base to this server's address. */
    fun start(): DriveServer {
        allowPatch()
        server.createContext("/") { exchange -> synchronized(files) { handle(exchange) } }
        server.start()
        System.setProperty("qlog.drive.base", "http://127.0.0.1:${server.address.port}")
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        if (!GrantedTokens.isValid(token)) {
            return reply(exchange, 401, JSONObject().put("error", JSONObject().put("code", 401).put("message", "Invalid Credentials")))
        }
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val id = path.substringAfter("/files", "").removePrefix("/")
        val body = exchange.requestBody.readBytes()
        val file = files.firstOrNull { it.id == id }
        when {
            exchange.requestMethod == "GET" && id.isEmpty() -> {
                val name = Regex("name = '([^']*)'").find(query["q"].orEmpty())?.groupValues?.get(1)
                val found = JSONArray()
                files.filter { name == null || it.name == name }.sortedByDescending { it.modified }
                    .forEach { found.put(JSONObject().put("id", it.id).put("name", it.name).put("modifiedTime", it.modified)) }
                reply(exchange, 200, JSONObject().put("files", found))
            }
            exchange.requestMethod == "POST" && id.isEmpty() -> {
                val created = DriveFile("file${files.size + 1}", JSONObject(String(body)).optString("name"), now())
                files += created
                reply(exchange, 200, JSONObject().put("id", created.id))
            }
            file == null -> reply(exchange, 404, JSONObject().put("error", JSONObject().put("message", "File not found: $id")))
            exchange.requestMethod == "PATCH" -> {
                file.content = body
                file.modified = now()
                reply(exchange, 200, JSONObject().put("id", file.id))
            }
            query["alt"] == "media" -> send(exchange, 200, file.content)
            else -> reply(exchange, 400, JSONObject().put("error", JSONObject().put("message", "Unsupported call")))
        }
    }

    // Keeps newest-first order even for two writes in the same millisecond.
    private fun now() = maxOf(System.currentTimeMillis(), (files.maxOfOrNull { it.modified } ?: 0L) + 1)

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) = send(exchange, code, json.toString().toByteArray())

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /**
         * Android's HttpURLConnection sends PATCH; the JDK's refuses it. Its list of allowed methods
         * gets PATCH in place of TRACE (needs --add-opens java.base/java.net=ALL-UNNAMED).
         */
        private fun allowPatch() {
            val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST")
            val methods = field.get(null) as Array<String>
            val trace = methods.indexOf("TRACE")
            if (trace >= 0) methods[trace] = "PATCH"
        }
    }
}
