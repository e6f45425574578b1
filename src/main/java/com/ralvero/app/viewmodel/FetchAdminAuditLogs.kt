package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteAuditLog

/**
 * Delegates with the caller's token; no filtering or caching happens here.
 */
suspend fun OperationsViewModel.fetchAdminAuditLogs(token: String): Result<List<RemoteAuditLog>> =
    apiClient.listAdminAuditLogs(token)
