/*
 * Uploads up to six forum images in one multipart POST and returns the URLs the server reports for
 * them. Each URI is checked for MIME type and size, read fully into memory, and written as its own
 * "images" part after a boundary line. A closing boundary then ends the body before the JSON reply
 * is read.
 */
package com.ralvero.app.data.remote

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun QcmApiClient.uploadForumImages(token: String, imageUris: List<Uri>): Result<List<String>> = withContext(Dispatchers.IO) {
    runCatching {
        // This check runs before the empty case, so seven URIs fail the Result instead of being
        // trimmed. An empty list returns without sending any request.
        require(imageUris.size <= 6) { "每次最多选择 6 张图片" }
        if (imageUris.isEmpty()) return@runCatching emptyList()

        val boundary = "----QcmAndroid${System.currentTimeMillis()}"
        val connection = (URL("$apiBaseUrl/v1/forum/images").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-QCM-Client", "mobile")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // A chunk length of 0 makes HttpURLConnection use its default chunk size, so the body
            // length need not be known before writing.
            setChunkedStreamingMode(0)
        }
        connection.outputStream.use { output ->
            imageUris.take(6).forEachIndexed { index, uri ->
                val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
                // A URI whose type the resolver cannot report falls back to octet-stream and so is
                // rejected here.
                require(mimeType in listOf("image/png", "image/jpeg", "image/webp")) { "仅支持 JPG、PNG、WebP 图片" }
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalArgumentException("无法读取第 ${index + 1} 张图片")
                require(bytes.isNotEmpty() && bytes.size <= 5 * 1024 * 1024) { "单张图片大小必须在 1 字节至 5MB 之间" }
                // For example, the second URI with type image/jpeg becomes "image-2.jpeg".
                val fileName = "image-${index + 1}.${mimeType.substringAfter('/')}"
                output.write("--$boundary\r\n".toByteArray())
                output.write("Content-Disposition: form-data; name=\"images\"; filename=\"$fileName\"\r\n".toByteArray())
                output.write("Content-Type: $mimeType\r\n\r\n".toByteArray())
                output.write(bytes)
                output.write("\r\n".toByteArray())
            }
            output.write("--$boundary--\r\n".toByteArray())
        }
        val data = readJsonResponse(connection).getJSONObject("data").getJSONArray("images")
        List(data.length()) { data.getJSONObject(it).getString("url") }
    }
}
