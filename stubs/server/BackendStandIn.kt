/*
 * Backend stand-in: the shop's order server, which is not part of this
 * project, as a small HTTP server on 127.0.0.1 for the app under Robolectric and for trying the app.
 * It answers every endpoint of app.api.ApiUrls (Endpoints.kt) in the app's envelope
 * {code, msg, data} computed from one in-memory Store seeded from stubs/server/data.json; it also
 * serves the web pages the app loads (home, banner, goods detail) and the pictures under
 * /upload/images/ (a generated PNG each; an empty file name gives 404, so the app shows its
 * placeholder). Point the app at it with the "baseurl" preference = [baseUrl]; the common setting
 * it serves names this server as the picture host.
 */
package server

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

/** One request: its path, its form, query and multipart fields, its files, and the session's account. */
class Call(val path: String, val params: Map<String, String>, val files: Map<String, ByteArray>, val host: String) {
    var account: Obj? = null
    val me: Obj get() = account!!
    operator fun get(key: String) = params[key] ?: ""
}

/** A success answer with a message (shown by some screens) or extra envelope fields. */
class Reply(val data: Any?, val msg: String = "", val extra: Map<String, Any?> = emptyMap())

class BackendStandIn private constructor(val store: Store, private val http: HttpServer) {
    private val endpoints = Endpoints(store)
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    val port: Int get() = http.address.port

    /** What the app's "baseurl" preference takes: host and port, no scheme, no trailing "/". */
    val baseUrl: String get() = "127.0.0.1:$port"

    fun stop() = http.stop(0)

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.trimStart('/')
            val call = parse(ex, path)
            synchronized(store) {
                when {
                    path.startsWith("upload/images/") -> picture(ex, path.substringAfterLast('/'))
                    path.startsWith("download/") -> send(ex, 200, "application/vnd.android.package-archive", ByteArray(64))
                    path.startsWith("supplyapp/") -> {
                        val page = Pages(store, call).render()
                        if (page == null) send(ex, 404, "text/plain", "not found".toByteArray())
                        else send(ex, 200, "text/html;charset=UTF-8", page.toByteArray())
                    }
                    else -> {
                        val answer = endpoints.answer(call)
                        if (answer == null) send(ex, 404, "text/plain", "no such endpoint: $path".toByteArray())
                        else send(ex, 200, "application/json;charset=UTF-8", gson.toJson(answer).toByteArray())
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "text/plain", e.toString().toByteArray())
        } finally {
            ex.close()
        }
    }

    private fun parse(ex: HttpExchange, path: String): Call {
        val params = LinkedHashMap<String, String>()
        val files = LinkedHashMap<String, ByteArray>()
        form(ex.requestURI.rawQuery ?: "", params)
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (type.startsWith("multipart/")) multipart(body, type.substringAfter("boundary=").trim('"'), params, files)
        else form(String(body, Charsets.UTF_8), params)
        return Call(path, params, files, ex.requestHeaders.getFirst("Host") ?: baseUrl)
    }

    private fun form(text: String, into: MutableMap<String, String>) {
        for (pair in text.split("&")) {
            if (pair.isEmpty()) continue
            into[URLDecoder.decode(pair.substringBefore("="), "UTF-8")] =
                URLDecoder.decode(pair.substringAfter("=", ""), "UTF-8")
        }
    }

    private fun multipart(body: ByteArray, boundary: String, params: MutableMap<String, String>, files: MutableMap<String, ByteArray>) {
        val latin = Charsets.ISO_8859_1
        for (part in String(body, latin).split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(latin)
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (fileName != null) {
                files[name] = content
                params[name] = fileName
            } else {
                params[name] = String(content, Charsets.UTF_8)
            }
        }
    }

    private fun picture(ex: HttpExchange, name: String) {
        val uploaded = store.uploads[name]
        when {
            uploaded != null -> send(ex, 200, "image/jpeg", uploaded)
            name.isBlank() || !name.contains('.') -> send(ex, 404, "text/plain", ByteArray(0))
            else -> send(ex, 200, "image/png", png(name))
        }
    }

    /** A plain square whose colour follows the file name, so that pictures tell apart. */
    private fun png(name: String): ByteArray {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor((name.hashCode() and 0xffff) / 65536f, 0.45f, 0.85f)
        g.fillRect(0, 0, 96, 96)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    companion object {
        const val DATA_FILE = "stubs/server/data.json"

        /** The port of the first start: the app keeps the base URL it first used for the whole process. */
        private var lastPort = 0

        /** Starts a fresh store on 127.0.0.1; [port] 0 takes a free port, the same one on each start. */
        @JvmStatic
        @JvmOverloads
        fun start(dataFile: String = DATA_FILE, port: Int = 0): BackendStandIn {
            System.setProperty("java.awt.headless", "true")
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), if (port == 0) lastPort else port), 0)
            if (port == 0) lastPort = http.address.port
            val server = BackendStandIn(Store.load(File(dataFile)), http)
            http.createContext("/") { server.serve(it) }
            http.start()
            return server
        }

        /** Runs the stand-in until the process ends: `main [port]`, or the port in -Dbackend.port. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(port = args.firstOrNull()?.toInt() ?: Integer.getInteger("backend.port", 0))
            println("backend stand-in listening on http://${server.baseUrl}/ (set the app's baseurl to ${server.baseUrl})")
        }
    }
}
