/*
 * Loads admin forum reports; a failed call returns an empty list, which callers cannot tell apart
 * from having no reports.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteForumReport
import com.ralvero.app.data.remote.listAdminForumReports

internal suspend fun OperationsViewModel.fetchAdminForumReports(
    token: String
): List<RemoteForumReport> = apiClient.listAdminForumReports(token).getOrElse { emptyList() }
