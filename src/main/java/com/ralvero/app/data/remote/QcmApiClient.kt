package com.ralvero.app.data.remote

import android.content.Context
import com.ralvero.app.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP + JSON client for the school's backend. Every request goes to [apiBaseUrl] + a path that
 * starts with "/v1/"; replies are the envelope {"data": ..., "message"?: ...}. A non-2xx reply
 * throws [RemoteApiException] carrying the server's {"code", "message"}. The calls themselves are
 * the extension functions beside this file, each returning a Result.
 */
class QcmApiClient(internal val context: Context) {

    /** The API root without a trailing slash, e.g. "http://127.0.0.1:18080/api" (settings.xml). */
    internal val apiBaseUrl: String = context.getString(R.string.api_base_url).trimEnd('/')

    /**
     * Sends one JSON request and returns the whole parsed reply. Main-safe: it switches to the IO
     * dispatcher itself. A null or blank token sends no Authorization header.
     */
    internal suspend fun jsonRequest(
        path: String,
        method: String = "GET",
        token: String? = null,
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URL(apiBaseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-QCM-Client", "mobile")
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            readJsonResponse(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads the reply of an opened connection. An empty body gives an empty object; a non-2xx
     * status throws [RemoteApiException] with the server's code and message (also accepted nested
     * under "error"). A read timeout propagates as is.
     */
    internal fun readJsonResponse(connection: HttpURLConnection): JSONObject {
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        val json = text.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (status !in 200..299) {
            val error = json?.optJSONObject("error") ?: json
            throw RemoteApiException(
                code = error?.optNullableString("code"),
                message = error?.optNullableString("message") ?: "请求失败（HTTP $status）",
                httpStatus = status,
            )
        }
        if (json == null && text.isNotBlank()) throw RemoteApiException(null, "服务器返回了无法识别的数据", status)
        return json ?: JSONObject()
    }

    /** URL-encodes a path segment or query value, so "/" or "?" cannot change the request path. */
    internal fun urlEncoded(value: String): String = value.urlEncoded()
}

/** A failed request: [code] is the server's machine code (e.g. "EMAIL_BINDING_REQUIRED"), or null. */
class RemoteApiException(
    val code: String?,
    message: String,
    val httpStatus: Int = 0,
) : Exception(message)

internal fun String.urlEncoded(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

/** Null for a missing key, JSON null or an empty string; optString alone would give "null". */
internal fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

/**
 * Null gives an empty list. Missing and blank entries are dropped, so the result can be shorter.
 */
internal fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return List(length()) { optString(it, "") }
        .filter { it.isNotBlank() }
}

internal fun parseLeaveMutation(json: JSONObject): RemoteLeaveMutation = RemoteLeaveMutation(
    id = json.optString("id", ""),
    status = json.optString("status", ""),
    version = json.optInt("version", 0),
)

internal fun parseTeacherStudentEvaluationMutation(json: JSONObject): RemoteTeacherStudentEvaluationMutation = RemoteTeacherStudentEvaluationMutation(
    id = json.optString("id", json.optString("evaluationId", "")),
    revisionNo = json.optInt("revisionNo", 1),
    status = json.optString("status", ""),
)

internal fun parseRemoteNotification(json: JSONObject): RemoteNotification = RemoteNotification(
    id = json.optString("id", ""),
    title = json.optString("title", ""),
    content = json.optString("content", ""),
    notificationType = json.optString("notificationType", ""),
    readAt = json.optNullableString("readAt"),
    createdAt = json.optString("createdAt", ""),
    highlightText = json.optNullableString("highlightText"),
    backgroundColor = json.optNullableString("backgroundColor"),
    accentColor = json.optNullableString("accentColor"),
    imageUrls = json.optJSONArray("imageUrls").toStringList(),
    status = json.optString("status", if (json.isNull("readAt")) "UNREAD" else "READ"),
)
