/*
 * Fetches the caller's notifications on the IO dispatcher and parses each element of the
 * response's data array into a RemoteNotification.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun QcmApiClient.listNotificationsFiltered(
    token: String,
    query: String
): Result<List<RemoteNotification>> = withContext(Dispatchers.IO) {
    runCatching {
        // query is appended as given, so it must carry its own leading separator; a blank query
        // means no filter.
        val suffix = if (query.isNotBlank()) "/v1/notifications$query" else "/v1/notifications"
        val response = jsonRequest(suffix, token = token)
        val data = response.getJSONArray("data")
        buildList {
            for (index in 0 until data.length()) {
                add(parseRemoteNotification(data.getJSONObject(index)))
            }
        }
    }
}
