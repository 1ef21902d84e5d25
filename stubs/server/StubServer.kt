// Stand-in for the app's content and push-inbox server, which cannot be had: a small HTTP server on
// the JDK's com.sun.net.httpserver that answers every endpoint of com.alletia.mobappi.datamanager
// and the game's contest/send from one JSON data file, content.json beside this file.
// Run: main(arrayOf(port, contentFile)); tests: start(port) in-process, then stop().
package com.alletia.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Calendar
import javax.imageio.ImageIO

/**
 * Answers from [contentText], where "{year}" and "{month}" stand for the current ones and
 * "{img:RRGGBB}" for a small image of that colour (a data URL).
 * A path ".../list" or ".../detail" reads the table named by the path before it, any other path
 * the table of its own name. A table is an array of items, or an object whose "array..." member
 * holds them and whose other members go into every list answer ("{total}" in strMsg is the count).
 */
class StubServer(contentText: String) {
    val content: JsonObject
    private lateinit var http: HttpServer

    /** What came to each ".../send" path: its fields, and its files' bytes by part name. */
    val received = mutableMapOf<String, MutableList<Map<String, Any>>>()
    /** The fields of the last request to each path. */
    val asked = mutableMapOf<String, Map<String, String>>()
    val port get() = http.address.port

    init {
        val now = Calendar.getInstance()
        content = JsonParser().parse(contentText
            .replace("{year}", now.get(Calendar.YEAR).toString())
            .replace("{month}", "%02d".format(now.get(Calendar.MONTH) + 1))
            .replace(Regex("\\{img:(\\w{6})\\}")) { "data:image/png;base64," + png(it.groupValues[1].toInt(16)) }).asJsonObject
    }

    private fun png(rgb: Int): String {
        val image = BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 24) for (y in 0 until 24) image.setRGB(x, y, rgb)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return Base64.getEncoder().encodeToString(bytes)
    }

    fun start(port: Int) = apply {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val files = mutableMapOf<String, ByteArray>()
        val path = exchange.requestURI.path.trim('/')
        val params = readParams(exchange, files).also { asked[path] = it }
        val body = answer(path, params, files).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    fun answer(path: String, params: Map<String, String>, files: Map<String, ByteArray> = emptyMap()): JsonObject {
        content.getAsJsonObject("required")[path]?.asJsonArray?.map { it.asString }
            ?.firstOrNull { params[it].isNullOrBlank() }
            ?.let { return ko("Falta el camp obligatori: $it") }
        if (path.endsWith("/send")) {
            received.getOrPut(path) { mutableListOf() }.add(params + files)
            return ok(JsonObject(), "Rebut correctament")
        }
        val op = path.substringAfterLast('/')
        val table = content[if (op == "list" || op == "detail") path.substringBeforeLast('/') else path]
            ?: return ko("Servei desconegut: $path")
        val listed = if (table.isJsonArray) null else table.asJsonObject.entrySet().first { it.key.startsWith("array") }
        val found = (listed?.value ?: table).asJsonArray.map { it.asJsonObject }.filter { matches(it, params) }
        return when {
            op == "detail" -> found.firstOrNull { it["id"]?.asString == params["id"] }?.let { ok(it) }
                ?: ko("No s'ha trobat l'element ${params["id"]}")
            op.endsWith("config") -> found.firstOrNull()?.let { ok(it) } ?: ko("Mòdul sense configuració")
            else -> {
                val page = params["page"]?.toIntOrNull()
                val count = params["count"]?.toIntOrNull()
                val shown = if (page != null && count != null) found.drop(page * count).take(count) else found
                val answer = if (listed == null) JsonObject() else table.asJsonObject.deepCopy().apply { remove(listed.key) }
                answer["strMsg"]?.let { answer.addProperty("strMsg", it.asString.replace("{total}", found.size.toString())) }
                answer.addProperty("total", found.size)
                answer.add(listed?.key ?: "array", JsonArray().apply { shown.forEach { add(it) } })
                ok(answer)
            }
        }
    }

    /**
     * Same module; same category unless 0; a date in the year asked or either side of it (the
     * calendar pages through those three); a date after strDate (the last update of the push
     * inbox); a category in strFilter unless "all".
     */
    private fun matches(item: JsonObject, params: Map<String, String>): Boolean {
        fun field(name: String) = item[name]?.takeIf { it.isJsonPrimitive }?.asString
        val date = field("strDate") ?: ""
        return params["module"].let { it == null || field("module") == null || field("module") == it } &&
            params["catid"].let { it == null || it == "0" || field("catid") == null || field("catid") == it } &&
            params["year"]?.toIntOrNull().let { it == null || date.take(4).toIntOrNull() in it - 1..it + 1 } &&
            params["strDate"].let { it == null || date > it } &&
            params["strFilter"].let { it == null || it == "all" || field("strCategory") in it.split(",") }
    }

    private fun ok(item: JsonObject, message: String? = null) = item.deepCopy().apply {
        addProperty("result", "OK")
        message?.let { addProperty("strMsg", it) }
    }

    private fun ko(message: String) = JsonObject().apply {
        addProperty("result", "KO")
        addProperty("strMsg", message)
    }

    /** Query, then form, JSON or multipart body; file parts go to [files]. */
    private fun readParams(exchange: HttpExchange, files: MutableMap<String, ByteArray>): Map<String, String> {
        val params = mutableMapOf<String, String>()
        fun decode(text: String) = URLDecoder.decode(text, "UTF-8")
        fun form(text: String?) = text?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            params[decode(it.substringBefore('='))] = decode(it.substringAfter('=', ""))
        }
        form(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        when {
            type.startsWith("application/json") -> JsonParser().parse(String(body, Charsets.UTF_8)).asJsonObject
                .entrySet().filter { it.value.isJsonPrimitive }.forEach { params[it.key] = it.value.asString }
            type.startsWith("multipart/form-data") -> {
                // Read byte for char so that file bytes come through unchanged.
                String(body, Charsets.ISO_8859_1).split("--" + type.substringAfter("boundary=").trim('"')).forEach { part ->
                    val head = part.substringBefore("\r\n\r\n", "")
                    val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
                    val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                    if ("filename=" in head) files[name] = data else params[name] = String(data, Charsets.UTF_8)
                }
            }
            else -> form(String(body, Charsets.UTF_8))
        }
        return params
    }
}

/** Starts the server on [port] (0: any free one) with the content file, or content.json on the class path. */
fun start(port: Int, contentFile: String = "stubs/server/content.json"): StubServer =
    StubServer(File(contentFile).takeIf { it.exists() }?.readText()
        ?: StubServer::class.java.getResource("/content.json")!!.readText()).start(port)

fun main(args: Array<String>) {
    val server = start(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1) ?: "stubs/server/content.json")
    println("Stub server: http://localhost:${server.port}/")
}
