package stubs

import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The WebSocket at /realtime (realtime/RealtimeEventClient.kt). The client's first message is
 * {"type":"auth","token":...,"lastEventId"?:...}; a bad token closes with 1008, an unknown cursor gets
 * {"type":"resync_required"}, a known one replays the user's events after it. Events are kept in a bounded log.
 */
object Realtime {
    private class Event(val id: String, val recipients: Set<String>, val frame: String)

    private const val LOG_LIMIT = 2000
    private val log = ArrayDeque<Event>()
    private val sockets = HashMap<WebSocket, String>()
    private var epoch = UUID.randomUUID().toString().substring(0, 6)
    private var seq = 0L

    /** Sends an event to the online [recipients] and keeps it for replay. */
    fun emit(eventType: String, aggregateType: String, aggregateId: String, version: Int, payload: JSONObject, recipients: Collection<String>) {
        synchronized(this) {
            val id = "evt-$epoch-${++seq}"
            val frame = JSONObject().put("type", "event").put("eventId", id).put("eventType", eventType)
                .put("aggregateType", aggregateType).put("aggregateId", aggregateId).put("version", version)
                .put("payload", payload).toString()
            val event = Event(id, recipients.toSet(), frame)
            log.addLast(event)
            while (log.size > LOG_LIMIT) log.removeFirst()
            sockets.forEach { (socket, userId) -> if (userId in event.recipients) socket.send(frame) }
        }
    }

    /** Forgets every event and closes every socket (their tokens no longer exist). */
    fun reset() {
        val open = synchronized(this) {
            log.clear(); seq = 0; epoch = UUID.randomUUID().toString().substring(0, 6)
            sockets.keys.toList().also { sockets.clear() }
        }
        open.forEach { it.close(1008, "session reset") }
    }

    /** Number of authenticated sockets of [userId] (for tests). */
    fun connections(userId: String): Int = synchronized(this) { sockets.values.count { it == userId } }

    fun listener(): WebSocketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@Realtime) { if (webSocket in sockets) return }
            val message = runCatching { JSONObject(text) }.getOrNull()
            if (message?.optString("type") != "auth") {
                webSocket.close(1008, "auth required")
                return
            }
            val user = synchronized(ReplacementServer.lock) { ReplacementServer.state.userByToken(message.optString("token")) }
            if (user == null) {
                webSocket.close(1008, "invalid token")
                return
            }
            val cursor = message.optString("lastEventId", "")
            synchronized(this@Realtime) {
                webSocket.send(JSONObject().put("type", "auth_ok").put("userId", user.id).toString())
                if (cursor.isNotEmpty()) {
                    val index = log.indexOfFirst { it.id == cursor }
                    if (index < 0) webSocket.send(JSONObject().put("type", "resync_required").toString())
                    else log.drop(index + 1).filter { user.id in it.recipients }.forEach { webSocket.send(it.frame) }
                }
                sockets[webSocket] = user.id
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@Realtime) { sockets.remove(webSocket) }
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@Realtime) { sockets.remove(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@Realtime) { sockets.remove(webSocket) }
        }
    }
}

/**
 * Forum changes for the long poll GET /v1/forum/events (QcmApiClientWaitForForumEvent.kt): a request waits until a change
 * of its post (or of any post when it names none) arrives, or answers {"id": null} after [WAIT_MS].
 */
object ForumFeed {
    const val WAIT_MS = 4_000L
    private val lock = Object()
    private var seq = 0L
    private val recent = ArrayDeque<Pair<Long, String>>()

    fun publish(postId: String) = synchronized(lock) {
        recent.addLast(++seq to postId)
        while (recent.size > 500) recent.removeFirst()
        lock.notifyAll()
    }

    fun reset() = synchronized(lock) { recent.clear(); lock.notifyAll() }

    /** Waits for a change after the moment of the call; returns its event id or null on timeout. */
    fun await(postId: String?): String? {
        synchronized(lock) {
            val from = seq
            val deadline = System.currentTimeMillis() + WAIT_MS
            var left = WAIT_MS
            while (left > 0) {
                recent.firstOrNull { it.first > from && (postId == null || it.second == postId) }?.let { return "forum-${it.first}" }
                lock.wait(left)
                left = deadline - System.currentTimeMillis()
            }
            return recent.firstOrNull { it.first > from && (postId == null || it.second == postId) }?.let { "forum-${it.first}" }
        }
    }
}
