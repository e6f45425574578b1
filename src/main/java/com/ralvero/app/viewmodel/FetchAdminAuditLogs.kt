/*
 * Lists admin audit logs by handing the token to apiClient and returning its Result unchanged.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteAuditLog
import com.ralvero.app.data.remote.listAdminAuditLogs

suspend fun OperationsViewModel.fetchAdminAuditLogs(token: String): Result<List<RemoteAuditLog>> =
    apiClient.listAdminAuditLogs(token)
