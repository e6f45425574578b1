/*
 * Each call wraps one request in a Result. The plain list delegates to listNotificationsFiltered
 * with an empty query, which that function treats as unfiltered.
 */
package com.ralvero.app.data.remote

// Notifications of the signed-in member: the list (see listNotificationsFiltered for the
// filtered form), unread counts and read receipts.

suspend fun QcmApiClient.listNotifications(token: String): Result<List<RemoteNotification>> =
    listNotificationsFiltered(token, "")

/**
 * Any count the reply omits reads as 0, so a partial reply still parses.
 */
suspend fun QcmApiClient.getUnreadCount(token: String): Result<RemoteUnreadCount> = runCatching {
    val data = jsonRequest("/v1/notifications/unread-count", token = token).getJSONObject("data")
    RemoteUnreadCount(
        total = data.optInt("total", 0),
        announcement = data.optInt("announcement", 0),
        business = data.optInt("business", 0),
        requiresAck = data.optInt("requiresAck", 0),
    )
}

suspend fun QcmApiClient.markNotificationRead(token: String, notificationId: String): Result<Unit> = runCatching {
    // Only the id is sent, URL-encoded into the path, with no body.
    jsonRequest("/v1/notifications/${notificationId.urlEncoded()}/read", "POST", token)
    Unit
}

suspend fun QcmApiClient.markAllNotificationsRead(token: String): Result<Unit> = runCatching {
    jsonRequest("/v1/notifications/read-all", "POST", token)
    Unit
}
