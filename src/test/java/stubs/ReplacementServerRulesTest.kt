package stubs

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/**
 * The replacement server's own rules that the app's jobs rest on (plain JVM, no Robolectric). It runs
 * beside the app tests' server on 18080 (inside Robolectric's class loader), so this instance takes 18081.
 */
class ReplacementServerRulesTest {
    private val client = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
    private val base = "http://127.0.0.1:18081/api"

    @Before
    fun setUp() {
        ReplacementServer.ensureStarted(18081)
        ReplacementServer.reset()
    }

    private fun call(method: String, path: String, token: String? = null, body: JSONObject? = null): Pair<Int, JSONObject> {
        val request = Request.Builder().url(base + path)
            .method(method, (body ?: JSONObject().takeIf { method != "GET" })?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        client.newCall(request).execute().use { return it.code to JSONObject(it.body!!.string()) }
    }

    private fun login(account: String): String =
        call("POST", "/v1/auth/login", body = JSONObject().put("schoolCode", "QCM").put("identifier", account).put("password", "Qcm@2026"))
            .second.getJSONObject("data").getString("accessToken")

    private fun socket(messages: LinkedBlockingQueue<String>, closes: LinkedBlockingQueue<Int>): (JSONObject) -> WebSocket = { auth ->
        client.newWebSocket(Request.Builder().url("ws://127.0.0.1:18081/realtime").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { webSocket.send(auth.toString()) }
            override fun onMessage(webSocket: WebSocket, text: String) { messages.put(text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { closes.put(code) }
        })
    }

    private fun LinkedBlockingQueue<String>.nextOfType(type: String): JSONObject {
        while (true) {
            val message = JSONObject(poll(5, TimeUnit.SECONDS) ?: error("no $type message"))
            if (message.getString("type") == type) return message
        }
    }

    @Test
    fun unknownTokenGets401AndRealtimeClose1008() {
        val (status, body) = call("GET", "/v1/auth/me", token = "not-a-token")
        assertEquals(401, status)
        assertEquals("UNAUTHORIZED", body.getString("code"))
        val closes = LinkedBlockingQueue<Int>()
        socket(LinkedBlockingQueue(), closes)(JSONObject().put("type", "auth").put("token", "not-a-token"))
        assertEquals(1008, closes.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun leaveFlowRefusesIllegalStepAndNotifiesReviewerWithReplay() {
        val student = login("student01")
        val counselor = login("counselor01")
        val messages = LinkedBlockingQueue<String>()
        socket(messages, LinkedBlockingQueue())(JSONObject().put("type", "auth").put("token", counselor))
        messages.nextOfType("auth_ok")

        val draft = call("POST", "/v1/leave-requests", student, JSONObject().put("leaveType", "SICK")
            .put("startsAt", "2030-01-02T08:00").put("endsAt", "2030-01-02T18:00").put("reason", "感冒发烧")
            .put("leavesCampus", false).put("emergencyContact", "13800001234")).second.getJSONObject("data")
        val id = draft.getString("id")
        val withdraw = call("POST", "/v1/leave-requests/$id/withdraw", student, JSONObject().put("version", 1).put("opinion", ""))
        assertEquals(409 to "ILLEGAL_STATE_TRANSITION", withdraw.first to withdraw.second.getString("code"))
        val stale = call("POST", "/v1/leave-requests/$id/submit", student, JSONObject().put("version", 5).put("opinion", ""))
        assertEquals(409 to "VERSION_CONFLICT", stale.first to stale.second.getString("code"))

        val submitted = call("POST", "/v1/leave-requests/$id/submit", student, JSONObject().put("version", 1).put("opinion", ""))
        assertEquals("PENDING_APPROVAL", submitted.second.getJSONObject("data").getString("status"))
        val event = messages.nextOfType("event")
        assertEquals("leave.submitted" to id, event.getString("eventType") to event.getString("aggregateId"))
        assertEquals("PENDING_APPROVAL", event.getJSONObject("payload").getString("status"))

        call("POST", "/v1/leave-requests/$id/approve", counselor, JSONObject().put("version", 2).put("opinion", "注意休息"))
        val replay = LinkedBlockingQueue<String>()
        socket(replay, LinkedBlockingQueue())(JSONObject().put("type", "auth").put("token", student).put("lastEventId", event.getString("eventId")))
        assertEquals("leave.approved", replay.nextOfType("event").getString("eventType"))
        val resync = LinkedBlockingQueue<String>()
        socket(resync, LinkedBlockingQueue())(JSONObject().put("type", "auth").put("token", student).put("lastEventId", "evt-unknown"))
        resync.nextOfType("resync_required")
    }

    @Test
    fun purchaseWithInsufficientBalanceRefusesAndKeepsBalance() {
        val student = login("student02")
        val before = call("GET", "/v1/wallets/me", student).second.getJSONObject("data").getInt("coinBalance")
        val (status, body) = call("POST", "/v1/shop-orders", student, JSONObject().put("itemId", "item-6").put("clientRequestId", "t1"))
        assertEquals(409 to "INSUFFICIENT_BALANCE", status to body.getString("code"))
        assertEquals(before, call("GET", "/v1/wallets/me", student).second.getJSONObject("data").getInt("coinBalance"))
        val owned = call("GET", "/v1/pet-items?scope=owned", student).second.getJSONArray("data")
        assertEquals(false, (0 until owned.length()).any { owned.getJSONObject(it).getString("itemId") == "item-6" })
    }

    @Test
    fun resetRestoresSeedAndDropsTokens() {
        val student = login("student01")
        call("POST", "/v1/students/me/daily-tasks/CHECK_IN/complete", student)
        ReplacementServer.reset()
        assertEquals(401, call("GET", "/v1/auth/me", student).first)
        val fresh = login("student01")
        assertEquals(500, call("GET", "/v1/wallets/me", fresh).second.getJSONObject("data").getInt("coinBalance"))
    }
}
