/*
 * Patches one forum post with its trimmed title and content, and on success returns a fixed
 * confirmation message instead of anything from the reply body.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun QcmApiClient.updateForumPost(
    token: String,
    postId: String,
    title: String,
    content: String,
): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        val body = JSONObject()
            .put("title", title.trim())
            .put("content", content.trim())
        jsonRequest("/v1/forum/posts/${postId.urlEncoded()}", "PATCH", token, body)
        "帖子已更新"
    }
}
