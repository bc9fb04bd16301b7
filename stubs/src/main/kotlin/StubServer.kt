// A stand-in for the Plan B backend, for local runs: it serves the Api calls the desktop app makes, keeps every user's data in memory, and answers AI and billing calls with plain computed replies.
package planb.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** Settings, read from system properties (`mvn ... exec:java -Dstub.port=9000`). */
object Settings {
    val port: Int = System.getProperty("stub.port")?.toIntOrNull() ?: 8787
    val tokenTtlSeconds: Long = System.getProperty("stub.tokenTtl")?.toLongOrNull() ?: 3600
    val trialDays: Long = System.getProperty("stub.trialDays")?.toLongOrNull() ?: 14
    val desktopVersion: String = System.getProperty("stub.desktopVersion") ?: ""
    val pdfFont: String = System.getProperty("stub.pdfFont") ?: "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"
}

val gson: Gson = GsonBuilder().serializeNulls().create()

class HttpError(val status: Int, message: String) : RuntimeException(message)

class Resp(val status: Int, val body: ByteArray?, val type: String = "application/json; charset=utf-8")

fun json(value: Any?, status: Int = 200) = Resp(status, gson.toJson(value).toByteArray())
fun noContent() = Resp(204, null)

/** One uploaded part of a multipart/form-data body. */
class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

class Ctx(val ex: HttpExchange, val params: Map<String, String>, val query: Map<String, String>, val bodyBytes: ByteArray) {
    /** The authenticated user; set by the router for every route except the open ones. */
    lateinit var user: User

    fun p(name: String) = params.getValue(name)

    fun body(): JsonObject {
        val text = String(bodyBytes, Charsets.UTF_8)
        if (text.isBlank()) return JsonObject()
        val el = runCatching { JsonParser.parseString(text) }.getOrElse { throw HttpError(400, "body is not valid JSON") }
        if (!el.isJsonObject) throw HttpError(400, "body must be a JSON object")
        return el.asJsonObject
    }

    fun parts(): List<Part> {
        val ct = ex.requestHeaders.getFirst("Content-Type") ?: throw HttpError(400, "multipart body expected")
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(ct)?.groupValues?.get(1)
            ?: throw HttpError(400, "multipart boundary missing")
        // ISO-8859-1 maps each byte to one char, so offsets in the string are offsets in the bytes.
        val raw = String(bodyBytes, Charsets.ISO_8859_1)
        return raw.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { chunk ->
            val c = chunk.removePrefix("\r\n")
            val split = c.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = c.substring(0, split).split("\r\n")
            val content = c.substring(split + 4).removeSuffix("\r\n")
            val disp = headers.firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
            val name = Regex("\\bname=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: ""
            val file = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
                ?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) }
            val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
            Part(name, file, type, content.toByteArray(Charsets.ISO_8859_1))
        }
    }
}

// ---- small readers for JSON bodies ----
private fun JsonObject.el(k: String): JsonElement? = get(k)?.takeIf { !it.isJsonNull }
fun JsonObject.str(k: String): String? = el(k)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
fun JsonObject.int(k: String): Int? = el(k)?.let { runCatching { it.asDouble.toInt() }.getOrNull() }
fun JsonObject.dbl(k: String): Double? = el(k)?.let { runCatching { it.asDouble }.getOrNull() }
fun JsonObject.bool(k: String): Boolean? = el(k)?.let { runCatching { it.asBoolean }.getOrNull() }
fun JsonObject.strList(k: String): List<String>? = el(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
fun JsonObject.intList(k: String): List<Int>? = el(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asDouble.toInt() }
fun JsonObject.obj(k: String): JsonObject? = el(k)?.takeIf { it.isJsonObject }?.asJsonObject
fun JsonObject.need(k: String): String = str(k)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "$k is required")

// ---- router: method + path pattern ----
class Route(val method: String, pattern: String, val open: Boolean, val handler: (Ctx) -> Resp) {
    val segs = pattern.split("/")
    fun match(parts: List<String>): Map<String, String>? {
        if (parts.size != segs.size) return null
        val out = HashMap<String, String>()
        for (i in segs.indices) {
            val s = segs[i]
            if (s.startsWith("{") && s.endsWith("}")) { if (parts[i].isEmpty()) return null; out[s.trim('{', '}')] = parts[i] }
            else if (s != parts[i]) return null
        }
        return out
    }
}

object Router {
    val routes = ArrayList<Route>()
    fun get(p: String, open: Boolean = false, h: (Ctx) -> Resp) { routes += Route("GET", p, open, h) }
    fun post(p: String, open: Boolean = false, h: (Ctx) -> Resp) { routes += Route("POST", p, open, h) }
    fun put(p: String, h: (Ctx) -> Resp) { routes += Route("PUT", p, false, h) }
    fun patch(p: String, h: (Ctx) -> Resp) { routes += Route("PATCH", p, false, h) }
    fun delete(p: String, h: (Ctx) -> Resp) { routes += Route("DELETE", p, false, h) }

    fun handle(ex: HttpExchange) {
        val resp = try { dispatch(ex) } catch (e: HttpError) {
            json(mapOf("error" to e.message), e.status)
        } catch (e: Exception) {
            e.printStackTrace(); json(mapOf("error" to (e.message ?: e.toString())), 500)
        }
        System.err.println("${ex.requestMethod} ${ex.requestURI} -> ${resp.status}")
        val bytes = resp.body
        if (bytes != null) ex.responseHeaders.set("Content-Type", resp.type)
        ex.sendResponseHeaders(resp.status, if (bytes == null || resp.status == 204) -1 else bytes.size.toLong())
        if (bytes != null && resp.status != 204) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun dispatch(ex: HttpExchange): Resp {
        val parts = ex.requestURI.rawPath.removePrefix("/").split("/").map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val candidates = routes.mapNotNull { r -> r.match(parts)?.let { r to it } }
        if (candidates.isEmpty()) throw HttpError(404, "no such endpoint")
        val (route, params) = candidates.firstOrNull { it.first.method == ex.requestMethod }
            ?: throw HttpError(405, "method not allowed")
        val body = ex.requestBody.readBytes()
        val ctx = Ctx(ex, params, query, body)
        return synchronized(Store) {
            if (!route.open) {
                val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
                ctx.user = token?.let { Store.userForAccess(it) } ?: throw HttpError(401, "not authenticated")
            }
            val r = route.handler(ctx)
            // Every successful write moves the user's sync version on.
            if (!route.open && route.method != "GET" && r.status < 400 && Store.users.containsKey(ctx.user.id)) ctx.user.version++
            r
        }
    }
}

fun main() {
    registerRoutes()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", Settings.port), 0)
    server.createContext("/") { Router.handle(it) }
    server.executor = Executors.newFixedThreadPool(4)
    server.start()
    println("Plan B stand-in backend on http://127.0.0.1:${Settings.port}/ (token TTL ${Settings.tokenTtlSeconds}s, desktop version '${Settings.desktopVersion}')")
    Thread.currentThread().join()
}
