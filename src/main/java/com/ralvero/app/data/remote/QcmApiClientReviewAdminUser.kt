/*
 * Posts a review action and reason for one user. The reply body is ignored, so success only means
 * no exception was thrown.
 */
package com.ralvero.app.data.remote

import org.json.JSONObject

internal suspend fun QcmApiClient.reviewAdminUser(
    token: String,
    userId: String,
    action: String,
    reason: String = "",
): Result<Unit> = runCatching {
    // userId is URL-encoded before it goes into the path.
    jsonRequest(
        "/v1/admin/users/${urlEncoded(userId)}/review",
        "POST",
        token,
        JSONObject().put("action", action).put("reason", reason),
    )
    Unit
}
