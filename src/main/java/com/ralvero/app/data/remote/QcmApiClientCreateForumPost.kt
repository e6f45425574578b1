/*
 * Publishes a forum post on the IO dispatcher and returns the postId from the response's data
 * object, with errors kept in the Result.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun QcmApiClient.createForumPost(
    accessToken: String, title: String, content: String, anonymous: Boolean, imageUrls: List<String>, categoryId: String?
): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        // imagePaths is always sent, even as an empty array when there are no images.
        val body = JSONObject().put("title", title).put("content", content).put("isAnonymous", anonymous).put("imagePaths", JSONArray(imageUrls))
        // A null or blank category id is left out instead of being sent.
        if (!categoryId.isNullOrBlank()) body.put("categoryId", categoryId)
        jsonRequest("/v1/forum/posts", "POST", accessToken, body).getJSONObject("data").getString("postId")
    }
}
