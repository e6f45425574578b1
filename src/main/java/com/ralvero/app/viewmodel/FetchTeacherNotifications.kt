/*
 * Returns the notification list Result unchanged, so any error stays inside the Result for the
 * caller to handle.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteNotification
import com.ralvero.app.data.remote.listNotifications

internal suspend fun OperationsViewModel.fetchTeacherNotifications(token: String): Result<List<RemoteNotification>> {
    return apiClient.listNotifications(token)
}
