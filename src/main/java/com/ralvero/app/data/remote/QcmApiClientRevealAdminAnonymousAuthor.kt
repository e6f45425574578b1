/*
 * For a given report, asks the server which member posted anonymously and returns that member's
 * display name and role.
 */
package com.ralvero.app.data.remote

import org.json.JSONObject

internal suspend fun QcmApiClient.revealAdminAnonymousAuthor(
    token: String,
    reportId: String,
): Result<RemoteAnonymousAuthor> = runCatching {
    val data = jsonRequest(
        path = "/v1/admin/forum/anonymous-author",
        method = "POST",
        token = token,
        body = JSONObject().put("reportId", reportId),
    ).getJSONObject("data")
    // Each field falls back to the same Chinese default when it is missing from data.
    RemoteAnonymousAuthor(
        displayName = data.optString("displayName", "成员"),
        role = data.optString("role", "成员"),
    )
}
