package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun QcmApiClient.moderateAdminForumComment(
    action: String,
    reason: String,
    commentId: String,
    token: String
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        val body = JSONObject()
            .put("action", action)
            .put("reason", reason)
        // The id is URL-encoded so characters like "/" or "?" cannot change the request path.
        jsonRequest("/v1/admin/forum/comments/${urlEncoded(commentId)}", "PATCH", token, body)
        Unit
    }
}
