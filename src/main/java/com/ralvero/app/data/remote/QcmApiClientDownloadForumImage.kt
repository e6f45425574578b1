package com.ralvero.app.data.remote

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun QcmApiClient.downloadForumImage(token: String, path: String): Result<ByteArray> = withContext(Dispatchers.IO) {
    runCatching {
        // Relative paths are resolved against the API base URL without their "/api" prefix
        val url = if (path.startsWith("http")) path else apiBaseUrl + path.removePrefix("/api")
        // The bearer goes only to the API's own origin (same scheme, host and port), never to an
        // absolute URL of another host or scheme.
        val ownOrigin = url.startsWith(URL(apiBaseUrl).let { "${it.protocol}://${it.authority}/" })
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 10000; readTimeout = 20000
            setRequestProperty("Accept", "image/*")
            if (ownOrigin) setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-QCM-Client", "mobile")
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IllegalStateException("图片加载失败")
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
