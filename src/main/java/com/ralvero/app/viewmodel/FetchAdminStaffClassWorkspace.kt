/*
 * Fetches the staff class workspace with the given token and returns null instead of throwing when
 * the call fails.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteStaffClassWorkspace
import com.ralvero.app.data.remote.getStaffClassWorkspace

internal suspend fun OperationsViewModel.fetchAdminStaffClassWorkspace(token: String): RemoteStaffClassWorkspace? {
    return apiClient.getStaffClassWorkspace(token).getOrNull()
}
