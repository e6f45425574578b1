/*
 * Fetches the notification list through the view model's apiClient, passing back its Result
 * unchanged.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteNotification
import com.ralvero.app.data.remote.listNotifications

suspend fun OperationsViewModel.loadNotifications(token: String): Result<List<RemoteNotification>> {
    return apiClient.listNotifications(token)
}
