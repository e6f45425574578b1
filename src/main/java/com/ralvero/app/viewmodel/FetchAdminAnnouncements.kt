/*
 * Passes the token to apiClient's admin announcement listing and returns that Result unchanged.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteAdminAnnouncement
import com.ralvero.app.data.remote.listAdminAnnouncements

suspend fun OperationsViewModel.fetchAdminAnnouncements(token: String): Result<List<RemoteAdminAnnouncement>> =
    apiClient.listAdminAnnouncements(token)
