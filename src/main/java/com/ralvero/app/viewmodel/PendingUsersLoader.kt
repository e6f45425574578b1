/*
 * Fetches admin users narrowed to one review status through the view model's API client and stored
 * token.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteAdminUser
import com.ralvero.app.data.remote.listAdminUsers

class PendingUsersLoader(
    private val model: OperationsViewModel,
    private val token: String
) {
    /**
     * The "PENDING_REVIEW" argument sets the status filter, and a failed request gives an empty
     * list.
     */
    suspend fun load(): List<RemoteAdminUser> =
        model.apiClient.listAdminUsers(token, "PENDING_REVIEW").getOrElse { emptyList() }
}
