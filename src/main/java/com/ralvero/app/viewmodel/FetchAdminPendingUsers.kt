/*
 * Lists admin users through apiClient with the status argument fixed to PENDING_REVIEW, returning
 * that Result unchanged.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteAdminUser
import com.ralvero.app.data.remote.listAdminUsers

suspend fun OperationsViewModel.fetchAdminPendingUsers(token: String): Result<List<RemoteAdminUser>> =
    apiClient.listAdminUsers(token, "PENDING_REVIEW")
