/*
 * Fetches admin reports through apiClient's forum report listing and returns that Result
 * unchanged.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteForumReport
import com.ralvero.app.data.remote.listAdminForumReports

suspend fun OperationsViewModel.fetchAdminReports(token: String): Result<List<RemoteForumReport>> =
    apiClient.listAdminForumReports(token)
