/*
 * Makes one GET to the forum events endpoint, optionally scoped to one post. It reports whether
 * the reply's data object carries a non-null id, and any network or parse error becomes a failed
 * Result.
 */
package com.ralvero.app.data.remote

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun QcmApiClient.waitForForumEvent(token: String, postId: String? = null): Result<Boolean> = withContext(Dispatchers.IO) {
    runCatching {
        // A null or blank postId leaves the query string out entirely.
        val query = postId?.takeIf { it.isNotBlank() }?.let { "?postId=${urlEncoded(it)}" }.orEmpty()
        val connection = (URL("$apiBaseUrl/v1/forum/events$query").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-QCM-Client", "mobile")
            setRequestProperty("Cache-Control", "no-cache")
        }
        val json = readJsonResponse(connection)
        !json.getJSONObject("data").isNull("id")
    }
}
