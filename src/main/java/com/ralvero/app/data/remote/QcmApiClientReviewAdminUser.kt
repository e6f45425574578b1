package com.ralvero.app.data.remote

import org.json.JSONObject

internal suspend fun QcmApiClient.reviewAdminUserResult(
    action: String,
    reason: String,
    userId: String,
    token: String,
): Result<Unit> = runCatching {
    // userId is URL-encoded into the path. The reply is discarded, so only success or failure is
    // reported.
    jsonRequest(
        "/v1/admin/users/${urlEncoded(userId)}/review",
        "POST",
        token,
        JSONObject().put("action", action).put("reason", reason),
    )
    Unit
}
