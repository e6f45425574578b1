/*
 * Lists admin users; on failure it returns an empty list, which hides the error from callers.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteAdminUser
import com.ralvero.app.data.remote.listAdminUsers

internal suspend fun OperationsViewModel.fetchAdminUsers(token: String): List<RemoteAdminUser> {
    return apiClient.listAdminUsers(token).getOrElse { emptyList() }
}
