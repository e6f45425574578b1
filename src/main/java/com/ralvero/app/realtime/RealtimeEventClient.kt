/*
 * Keeps one authenticated WebSocket open while a token is set, republishes server events as a
 * shared flow, and saves the last event id so a new connection can resume from it. start() resets
 * state and calls connect(). connect() opens the socket, and its onOpen sends the auth message.
 * When the current socket closes or fails, scheduleReconnect posts connect() on the main-thread
 * handler with backoff. stop() sets explicitlyStopped, which turns both connect and
 * scheduleReconnect into no-ops, and events arriving in the background also raise notifications.
 */
package com.ralvero.app.realtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ralvero.app.R
import com.ralvero.app.notification.AppNotificationManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

@Singleton
class RealtimeEventClient @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /**
     * Holds the resume cursor under KEY_LAST_EVENT_ID, which is read in onOpen, cleared on resync
     * and written by handleEvent.
     */
    private val preferences = context.getSharedPreferences("qcm_realtime_cursor", Context.MODE_PRIVATE)
    /**
     * All reconnect timers go through this handler, so removeCallbacksAndMessages(null) drops
     * every pending reconnect at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A read timeout of 0 disables it, so a quiet socket is not dropped; liveness comes from pings
     * every 25 seconds instead.
     */
    private val httpClient = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Extra buffer lets tryEmit succeed without suspending; if collectors lag past 64 events
     * tryEmit returns false and the event is lost, and with no collector events are discarded.
     */
    private val _events = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RealtimeEvent> = _events.asSharedFlow()

    @Volatile private var socket: WebSocket? = null
    @Volatile private var accessToken: String = ""
    /**
     * Starts true so nothing connects before the first start().
     */
    @Volatile private var explicitlyStopped = true
    /**
     * Counts reconnects since the last reset by start, stop or a successful open; it drives the
     * backoff delay.
     */
    private var reconnectAttempt = 0

    @Synchronized
    fun start(token: String) {
        // A blank token is ignored without touching state, so a running connection stays up.
        if (token.isBlank()) return
        // A repeat call with the same token and a live socket is a no-op; a new token or a missing
        // socket tears down and reconnects.
        if (!explicitlyStopped && accessToken == token && socket != null) return
        explicitlyStopped = false
        accessToken = token
        reconnectAttempt = 0
        // A reconnect still pending would open a second socket beside the new one.
        handler.removeCallbacksAndMessages(null)
        // Once the field no longer holds the old socket, its later callbacks fail the identity
        // check and do not reconnect.
        socket?.cancel()
        socket = null
        connect()
    }

    @Synchronized
    fun stop() {
        explicitlyStopped = true
        accessToken = ""
        reconnectAttempt = 0
        handler.removeCallbacksAndMessages(null)
        // The socket is nulled right after, so its onClosed sees no match, and explicitlyStopped
        // blocks reconnects anyway.
        socket?.close(1000, "logout")
        socket = null
    }

    // Synchronized so the field holds the new socket before any of its callbacks compares with it.
    @Synchronized
    private fun connect() {
        // The token is captured here so the auth message uses this connection's token even if
        // accessToken changes later.
        val token = accessToken
        if (explicitlyStopped || token.isBlank()) return
        val request = Request.Builder().url(realtimeUrl()).build()
        socket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                reconnectAttempt = 0
                webSocket.send(
                    JSONObject()
                        .put("type", "auth")
                        .put("token", token)
                        .also { message -> preferences.getString(KEY_LAST_EVENT_ID, null)?.let { message.put("lastEventId", it) } }
                        .toString()
                )
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not JSON, and unknown types, are ignored.
                val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (message.optString("type")) {
                    "event" -> handleEvent(message)
                    "resync_required" -> {
                        // Clearing the cursor makes the next auth omit lastEventId, and the
                        // synthetic SYSTEM event tells collectors to reload.
                        preferences.edit().remove(KEY_LAST_EVENT_ID).apply()
                        _events.tryEmit(RealtimeEvent("", "sync.resync_required", "SYSTEM", "", 0, JSONObject()))
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoing the code completes the close handshake.
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Only clear the field if it still holds this socket. After start() swaps in a new
                // socket, the old one's callbacks must not null it, nor reconnect beside it.
                val current = synchronized(this@RealtimeEventClient) {
                    (socket === webSocket).also { if (it) socket = null }
                }
                // 1008 is the WebSocket policy-violation code; it stops reconnects until start()
                // runs again, even for a socket that was already replaced.
                if (code == 1008) {
                    explicitlyStopped = true
                } else if (current) {
                    scheduleReconnect()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val current = synchronized(this@RealtimeEventClient) {
                    (socket === webSocket).also { if (it) socket = null }
                }
                if (current) scheduleReconnect()
            }
        })
    }

    private fun handleEvent(message: JSONObject) {
        val eventId = message.optString("eventId")
        // Only the most recent id is compared, so an immediate repeat is dropped but an older
        // repeated event passes.
        if (eventId.isBlank() || eventId == preferences.getString(KEY_LAST_EVENT_ID, "")) return
        val event = RealtimeEvent(
            eventId = eventId,
            eventType = message.optString("eventType"),
            aggregateType = message.optString("aggregateType"),
            aggregateId = message.optString("aggregateId"),
            version = message.optInt("version"),
            payload = message.optJSONObject("payload") ?: JSONObject()
        )
        // The cursor is saved before emitting; apply() writes asynchronously.
        preferences.edit().putString(KEY_LAST_EVENT_ID, eventId).apply()
        _events.tryEmit(event)
        if (!AppForegroundState.isForeground) {
            when {
                // A newly submitted request reaches its reviewers only: they get the approval
                // notification with its approve / reject / detail actions.
                event.eventType == "leave.submitted" ->
                    AppNotificationManager.showLeaveApproval(
                        context,
                        event.aggregateId,
                        event.payload.optString("studentName"),
                        event.payload.optString("leaveTime"),
                        event.payload.optInt("pendingCount")
                    )
                // This branch must come after leave.submitted, or submissions would get the
                // generic update; status defaults to UPDATED.
                event.eventType.startsWith("leave.") ->
                    AppNotificationManager.showLeaveUpdate(context, event.aggregateId, event.payload.optString("status", "UPDATED"))
                // Event types matching no branch emit to the flow but raise no notification.
                event.eventType.startsWith("announcement.") ->
                    AppNotificationManager.showAnnouncementUpdate(context, event.aggregateId, event.eventType == "announcement.cancelled")
            }
        }
    }

    // Exponential backoff: 1s, 2s, 4s ... capped at 30s.
    @Synchronized
    private fun scheduleReconnect() {
        if (explicitlyStopped || accessToken.isBlank()) return
        // The clamp keeps the shift from growing unbounded: attempt 0 gives 1000 ms, attempt 4
        // gives 16000 ms, and attempts of 5 or more give 32000 ms, capped to 30000.
        val delayMs = minOf(30_000L, 1_000L shl reconnectAttempt.coerceAtMost(5))
        reconnectAttempt += 1
        // Drops any earlier pending reconnect so only one is queued.
        handler.removeCallbacksAndMessages(null)
        // The delayed connect() rechecks explicitlyStopped and the token, so a stop in between
        // prevents it.
        handler.postDelayed({ connect() }, delayMs)
    }

    private fun realtimeUrl(): String =
        context.getString(R.string.realtime_url).trim()

    companion object {
        private const val KEY_LAST_EVENT_ID = "last_event_id"
    }
}
