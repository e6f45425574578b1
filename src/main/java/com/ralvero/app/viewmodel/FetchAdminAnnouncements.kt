package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteAdminAnnouncement

/**
 * Passes the token straight to apiClient and returns its Result unchanged.
 */
suspend fun OperationsViewModel.fetchAdminAnnouncements(token: String): Result<List<RemoteAdminAnnouncement>> =
    apiClient.listAdminAnnouncements(token)
