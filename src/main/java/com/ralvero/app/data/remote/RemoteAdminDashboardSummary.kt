/*
 * Holds nine dashboard counts as Ints, from total users to active rank seasons; nothing is
 * computed here.
 */
package com.ralvero.app.data.remote

data class RemoteAdminDashboardSummary(
    val totalUsers: Int,
    val pendingReviewUsers: Int,
    val schools: Int,
    val colleges: Int,
    val classes: Int,
    val pendingLeaves: Int,
    val teacherAppeals: Int,
    val pendingGrowthSubmissions: Int,
    val activeRankSeasons: Int,
)
