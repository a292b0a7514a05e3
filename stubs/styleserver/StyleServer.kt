// Stand-in for the style server, which can't be had here: a small working replacement that serves,
// on this machine's loopback, what the app calls (data/remote/DeepArtApi.kt). The effects come from
// effects.json beside this file, and their icons are plain placeholder images drawn here. Style
// transfer itself is a renderer that no served package offers, so an operation's result is derived
// from its upload: an image with each pixel's colour mixed with the effect's colour, a video as it
// was uploaded. A result is ready renderDelayMs after its operation starts.
package styleserver

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

class StyleServer(
    private val effectsFile: File = File("stubs/styleserver/effects.json"),
    var renderDelayMs: Long = 0
) {
    private class Media(val contentType: String, val bytes: ByteArray)

    private class Operation(val readyAt: Long, val result: Media)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val uploads = ConcurrentHashMap<String, Media>()
    private val operations = ConcurrentHashMap<String, Operation>()
    private val ids = AtomicInteger()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    /** How many operations were started, refused ones left out. */
    val operationCount: Int
        get() = operations.size

    fun start() = apply {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", e.toString().toByteArray())
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val segments = exchange.requestURI.path.trim('/').split('/')
        when {
            method == "GET" && segments == listOf("api", "effects") ->
                send(exchange, 200, "application/json", effectsFile.readBytes())
            method == "GET" && segments.size == 2 && segments[0] == "icons" ->
                send(exchange, 200, "image/png", icon(segments[1]))
            method == "POST" && segments == listOf("api", "media") -> upload(exchange)
            method == "POST" && segments == listOf("api", "operations") -> startOperation(exchange)
            method == "GET" && segments.size == 3 && segments.take(2) == listOf("api", "operations") ->
                checkOperation(exchange, segments[2])
            method == "GET" && segments.size == 2 && segments[0] == "results" -> {
                val result = operations[segments[1]]?.takeIf { System.currentTimeMillis() >= it.readyAt }?.result
                if (result == null) send(exchange, 404) else send(exchange, 200, result.contentType, result.bytes)
            }
            else -> send(exchange, 404)
        }
    }

    private fun upload(exchange: HttpExchange) {
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        val media = if (boundary.isEmpty()) null else filePart(exchange.requestBody.readBytes(), boundary)
        if (media == null) return send(exchange, 400)
        val id = "m${ids.incrementAndGet()}"
        uploads[id] = media
        exchange.responseHeaders.add("Location", "${url}api/media/$id")
        send(exchange, 201)
    }

    /** The part named "file" of a multipart/form-data body, with its content type. */
    private fun filePart(body: ByteArray, boundary: String): Media? {
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary")) {
            val headersEnd = part.indexOf("\r\n\r\n")
            if (headersEnd < 0) continue
            val headers = part.substring(0, headersEnd)
            if (!headers.contains("name=\"file\"")) continue
            val type = Regex("Content-Type: *(\\S+)", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1)
            val content = part.substring(headersEnd + 4).removeSuffix("\r\n")
            return Media(type ?: "application/octet-stream", content.toByteArray(Charsets.ISO_8859_1))
        }
        return null
    }

    private fun startOperation(exchange: HttpExchange) {
        val data = JsonParser.parseString(String(exchange.requestBody.readBytes())).asJsonObject["data"].asJsonObject
        val media = uploads[data["media"].asJsonObject["id"].asString]
        val effectId = data["effect"].asJsonObject["id"].asString
        val effect = JsonParser.parseString(effectsFile.readText()).asJsonObject["data"].asJsonArray
            .map { it.asJsonObject }.firstOrNull { it["id"].asString == effectId }
        if (media == null || effect == null) return send(exchange, 404)
        val result = if (media.contentType.startsWith("image/")) {
            Media("image/jpeg", render(media.bytes, effectId) ?: return send(exchange, 422))
        } else {
            media
        }
        val id = "o${ids.incrementAndGet()}"
        operations[id] = Operation(System.currentTimeMillis() + renderDelayMs, result)
        exchange.responseHeaders.add("Location", "${url}api/operations/$id")
        send(exchange, 201)
    }

    private fun checkOperation(exchange: HttpExchange, id: String) {
        val operation = operations[id] ?: return send(exchange, 404)
        if (System.currentTimeMillis() < operation.readyAt) return send(exchange, 202)
        exchange.responseHeaders.add("Location", "${url}results/$id")
        send(exchange, 303)
    }

    /** Each pixel halfway to the effect's colour, as JPEG; null when the upload is no image. */
    private fun render(bytes: ByteArray, effectId: String): ByteArray? {
        val source = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
        val colour = colourOf(effectId)
        val image = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until source.height) {
            for (x in 0 until source.width) {
                image.setRGB(x, y, ((source.getRGB(x, y) and 0xFEFEFE) shr 1) + ((colour and 0xFEFEFE) shr 1))
            }
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    private fun icon(name: String): ByteArray {
        val image = BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_RGB)
        val colour = colourOf(name.substringBefore('.'))
        for (y in 0 until ICON_SIZE) for (x in 0 until ICON_SIZE) image.setRGB(x, y, colour)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun colourOf(name: String) = name.hashCode() and 0xFFFFFF

    private fun send(exchange: HttpExchange, code: Int, type: String? = null, body: ByteArray = ByteArray(0)) {
        type?.let { exchange.responseHeaders.add("Content-Type", it) }
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        exchange.close()
    }

    companion object {
        private const val ICON_SIZE = 64
    }
}
