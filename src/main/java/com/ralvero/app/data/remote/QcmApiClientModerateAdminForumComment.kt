/*
 * Applies a moderation action to one forum comment through an authenticated PATCH, wrapping any
 * error in a failed Result.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun QcmApiClient.moderateAdminForumComment(
    authToken: String,
    commentId: String,
    status: String,
    reason: String
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // The status argument is sent under the key action.
        val body = JSONObject()
            .put("action", status)
            .put("reason", reason)
        jsonRequest("/v1/admin/forum/comments/${urlEncoded(commentId)}", "PATCH", authToken, body)
        Unit
    }
}
