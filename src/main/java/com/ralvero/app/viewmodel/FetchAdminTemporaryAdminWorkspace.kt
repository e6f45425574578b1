/*
 * Fetches the temporary admin workspace for the token; a failed Result collapses to null, so the
 * failure reason is dropped.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteTemporaryAdminWorkspace
import com.ralvero.app.data.remote.getTemporaryAdminWorkspace

internal suspend fun OperationsViewModel.fetchAdminTemporaryAdminWorkspace(token: String): RemoteTemporaryAdminWorkspace? {
    return apiClient.getTemporaryAdminWorkspace(token).getOrNull()
}
