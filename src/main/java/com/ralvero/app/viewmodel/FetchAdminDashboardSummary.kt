/*
 * Asks the API client for the admin dashboard counts and copies each field of the returned
 * transfer object, one to one, into an AdminDashboardSummary.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.getAdminDashboardSummary

internal suspend fun OperationsViewModel.fetchAdminDashboardSummary(token: String): AdminDashboardSummary? {
    // A failed Result becomes null rather than an exception, so callers must treat null as no
    // summary available.
    return apiClient.getAdminDashboardSummary(token)
        .getOrNull()
        ?.let { dto ->
            AdminDashboardSummary(
                totalUsers = dto.totalUsers,
                pendingReviewUsers = dto.pendingReviewUsers,
                schools = dto.schools,
                colleges = dto.colleges,
                classes = dto.classes,
                pendingLeaves = dto.pendingLeaves,
                teacherAppeals = dto.teacherAppeals,
                pendingGrowthSubmissions = dto.pendingGrowthSubmissions,
                activeRankSeasons = dto.activeRankSeasons
            )
        }
}
