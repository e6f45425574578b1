/*
 * Replacement server for the app's backend.
 *
 * The school's own backend can't be had, so this small server stands in for it. It was written from the app's
 * client code alone (data/remote/ parsers and the view models that call them, realtime/RealtimeEventClient.kt):
 * every path, body key and response key below is the one the client sends or reads. It keeps all state in
 * memory, starts from the seed file stubs/seed.json (a school, one account per role with the password
 * "Qcm@2026", classes, courses, forum, pets, ...) and computes each answer from that state: leave state
 * transitions, counts, wallet ledger, forum likes and so on. Mutations that concern other users are pushed as
 * leave.*, announcement.* and notification.created events over the WebSocket at /realtime.
 *
 * HTTP is served under /api (the app's base URL is http://127.0.0.1:18080/api). Successful replies carry
 * {"data": ..., "message": "..."}; errors are non-2xx with {"code": "...", "message": "<Chinese text>"}.
 *
 * Tests: ReplacementServer.ensureStarted() once per JVM, ReplacementServer.reset() before each test.
 * Standalone: mvn -B -q test-compile exec:java (runs main(), port 18080).
 */
package stubs

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object ReplacementServer {
    private var server: MockWebServer? = null

    /** Guards [state]: every handler runs while holding it (except the forum long poll's wait). */
    internal val lock = Any()

    @Volatile
    internal var state: State = State.load()
        private set

    /** Mails the server "sent" (password reset and e-mail verification codes and link tokens), newest last. */
    val outbox: List<Mail> get() = synchronized(lock) { state.outbox.toList() }

    /** Starts the server once per JVM on 127.0.0.1:[port]; later calls do nothing. */
    @Synchronized
    fun ensureStarted(port: Int = 18080) {
        if (server != null) return
        val started = MockWebServer().apply {
            dispatcher = ApiDispatcher
            start(InetAddress.getByName("127.0.0.1"), port)
        }
        server = started
        // MockWebServer records every request; drain the record so a long run does not keep them all in memory.
        Thread({ while (true) started.takeRequest() }, "replacement-server-drain").apply { isDaemon = true }.start()
    }

    /** Restores the seed state: all data, tokens, the realtime event log and the forum event feed. */
    fun reset() {
        synchronized(lock) { state = State.load() }
        Realtime.reset()
        ForumFeed.reset()
    }
}

fun main() {
    ReplacementServer.ensureStarted()
    println("Replacement server listening on http://127.0.0.1:18080/api (WebSocket ws://127.0.0.1:18080/realtime)")
    Thread.currentThread().join()
}

/** A mail the server would have sent: the code and the link token it carries. */
data class Mail(val to: String, val account: String, val purpose: String, val code: String, val linkToken: String)

/** A failed call: HTTP status, machine code and the Chinese text the app shows. */
class ApiError(val status: Int, val code: String, override val message: String) : RuntimeException(message)

fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)
fun badRequest(code: String, message: String): Nothing = fail(400, code, message)
fun forbidden(message: String = "没有权限执行该操作"): Nothing = fail(403, "FORBIDDEN", message)
fun notFound(message: String): Nothing = fail(404, "NOT_FOUND", message)
fun conflict(code: String, message: String): Nothing = fail(409, code, message)

/** A successful reply; [bytes] replaces the JSON envelope for downloads. */
class Reply(val data: Any? = JSONObject(), val message: String? = null, val status: Int = 200,
            val bytes: ByteArray? = null, val contentType: String = "application/json; charset=utf-8")

fun msg(message: String, data: Any? = JSONObject()) = Reply(data, message)

/** One request as the handlers see it. */
class Call(val request: RecordedRequest, val params: Map<String, String>) {
    val st: State get() = ReplacementServer.state
    val rawBody: ByteArray by lazy { request.body.readByteArray() }
    val body: JSONObject by lazy {
        val text = rawBody.toString(Charsets.UTF_8).trim()
        if (text.startsWith("{")) runCatching { JSONObject(text) }.getOrElse { badRequest("INVALID_JSON", "请求格式不正确") }
        else JSONObject()
    }
    val bearer: String? get() = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }

    /** The signed-in user; 401 UNAUTHORIZED for a missing, unknown or revoked token. */
    val me: User by lazy { st.userByToken(bearer) ?: fail(401, "UNAUTHORIZED", "登录已失效，请重新登录") }

    fun p(name: String): String = params.getValue(name)
    fun q(name: String): String = request.requestUrl?.queryParameter(name)?.trim().orEmpty()
    fun s(name: String): String = body.optString(name, "").trim()
    fun need(name: String, label: String): String = s(name).ifEmpty { badRequest("VALIDATION_FAILED", "请填写$label") }
    fun requireRole(vararg roles: String) { if (me.role !in roles) forbidden() }
}

private class Route(val method: String, val segments: List<String>, val locked: Boolean, val handler: Call.() -> Any?) {
    val literals = segments.count { !it.startsWith("{") }
    fun match(method: String, parts: List<String>): Map<String, String>? {
        if (method != this.method || parts.size != segments.size) return null
        val params = HashMap<String, String>()
        segments.forEachIndexed { i, seg ->
            if (seg.startsWith("{")) params[seg.trim('{', '}')] = parts[i] else if (seg != parts[i]) return null
        }
        return params
    }
}

private val routes = mutableListOf<Route>()

/** Registers a handler for [method] and a path under /api such as "/v1/leave-requests/{id}/{action}". */
fun route(method: String, path: String, locked: Boolean = true, handler: Call.() -> Any?) {
    routes += Route(method, path.trim('/').split('/'), locked, handler)
}

private object ApiDispatcher : Dispatcher() {
    init {
        authRoutes(); forumRoutes(); leaveRoutes(); notificationRoutes(); shopRoutes()
        studentRoutes(); teacherRoutes(); adminRoutes(); adminOpsRoutes()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(ApiError(400, "BAD_REQUEST", "请求地址无效"))
        val path = url.encodedPath
        if (path == "/realtime" || path == "/api/realtime") return MockResponse().withWebSocketUpgrade(Realtime.listener())
        if (!path.startsWith("/api/")) return error(ApiError(404, "NOT_FOUND", "接口不存在"))
        val parts = path.removePrefix("/api/").trim('/').split('/').map { java.net.URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val method = request.method ?: "GET"
        var best: Pair<Route, Map<String, String>>? = null
        for (r in routes) {
            val params = r.match(method, parts) ?: continue
            if (best == null || r.literals > best.first.literals) best = r to params
        }
        val (r, params) = best ?: return error(ApiError(404, "NOT_FOUND", "接口不存在"))
        return try {
            val call = Call(request, params)
            val result = if (r.locked) synchronized(ReplacementServer.lock) { r.handler(call) } else r.handler(call)
            respond(result as? Reply ?: Reply(result ?: JSONObject()))
        } catch (e: ApiError) {
            error(e)
        } catch (e: Exception) {
            e.printStackTrace()
            error(ApiError(500, "INTERNAL_ERROR", "服务器内部错误，请稍后重试"))
        }
    }

    private fun respond(reply: Reply): MockResponse {
        val response = MockResponse().setResponseCode(reply.status).setHeader("Content-Type", reply.contentType)
        if (reply.bytes != null) return response.setBody(okio.Buffer().write(reply.bytes))
        val envelope = JSONObject().put("data", toJson(reply.data))
        reply.message?.let { envelope.put("message", it) }
        return response.setBody(envelope.toString())
    }

    private fun error(e: ApiError) = MockResponse().setResponseCode(e.status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(JSONObject().put("code", e.code).put("message", e.message).toString())
}

/** Anything that renders itself as a JSON object. */
interface Json { fun json(): JSONObject }

/** Converts lists, maps, [Json] values and plain values to org.json values. */
fun toJson(value: Any?): Any? = when (value) {
    null -> JSONObject.NULL
    is Json -> value.json()
    is JSONObject, is JSONArray -> value
    is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), toJson(v)) } }
    is Iterable<*> -> JSONArray().also { a -> value.forEach { a.put(toJson(it)) } }
    is Array<*> -> toJson(value.toList())
    else -> value
}

/** A JSON object from pairs; null values are left out (the client reads absent keys as null). */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().also { o -> pairs.forEach { (k, v) -> if (v != null) o.put(k, toJson(v)) } }

fun JSONObject.strings(key: String): List<String> =
    optJSONArray(key)?.let { a -> List(a.length()) { a.optString(it, "") }.map { it.trim() }.filter { it.isNotEmpty() } } ?: emptyList()

fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }
