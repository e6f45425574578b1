/*
 * Fetches the admin audit log entries through the view model's API client, using the token held
 * from construction.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteAuditLog
import com.ralvero.app.data.remote.listAdminAuditLogs

class AuditLogsLoader(
    private val model: OperationsViewModel,
    private val token: String
) {
    /**
     * A failed request gives an empty list rather than an exception.
     */
    suspend fun load(): List<RemoteAuditLog> =
        model.apiClient.listAdminAuditLogs(token).getOrElse { emptyList() }
}
