/*
 * Sends an admin notification as one authenticated POST and turns the server's reply into a
 * readable Chinese confirmation. Any error thrown by the request or by JSON parsing becomes a
 * failed Result through runCatching.
 */
package com.ralvero.app.data.remote

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun QcmApiClient.publishAdminNotification(
    token: String,
    title: String,
    content: String,
    notificationType: String,
    audience: String,
    highlightText: String,
    backgroundColor: String,
    accentColor: String,
    imageUrls: List<String>,
    durationHours: Int,
    targetType: String,
    targetValues: List<String>,
    priority: String,
    pinned: Boolean,
    forceRead: Boolean,
): Result<String> = runCatching {
    // durationHours is raised to at least 1 before sending, so 0 or -5 both go out as 1. A reply
    // without a data object throws. The returned text uses recipientCount (0 if absent) and the
    // server's durationHours, falling back to the value passed in.
    val data = jsonRequest(
        path = "/v1/admin/notifications",
        method = "POST",
        token = token,
        body = JSONObject()
            .put("title", title)
            .put("content", content)
            .put("notificationType", notificationType)
            .put("audience", audience)
            .put("highlightText", highlightText)
            .put("backgroundColor", backgroundColor)
            .put("accentColor", accentColor)
            .put("imageUrls", JSONArray(imageUrls))
            .put("durationHours", durationHours.coerceAtLeast(1))
            .put("targetType", targetType)
            .put("targetValues", JSONArray(targetValues))
            .put("priority", priority)
            .put("pinned", pinned)
            .put("forceRead", forceRead),
    ).getJSONObject("data")
    "公告已发送给 ${data.optInt("recipientCount", 0)} 位成员，有效 ${data.optInt("durationHours", durationHours)} 小时"
}
