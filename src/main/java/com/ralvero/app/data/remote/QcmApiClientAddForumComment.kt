/*
 * Sends a forum comment to the comments endpoint on the IO dispatcher and returns the commentId
 * from the response's data object; any exception thrown along the way becomes a failed Result.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun QcmApiClient.addForumComment(
    accessToken: String, postId: String, content: String, anonymous: Boolean, parentCommentId: String? = null
): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        val body = JSONObject().put("postId", postId).put("content", content).put("isAnonymous", anonymous)
        // A null or blank parent id leaves the key out, so the comment is sent without a parent.
        if (!parentCommentId.isNullOrBlank()) body.put("parentCommentId", parentCommentId)
        jsonRequest("/v1/forum/comments", "POST", accessToken, body).getJSONObject("data").getString("commentId")
    }
}
