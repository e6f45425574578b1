/*
 * Groups admin dashboard counts; every count defaults to zero, so a no-argument instance has all
 * totals empty.
 */
package com.ralvero.app.viewmodel

data class AdminDashboardSummary(
    val totalUsers: Int = 0,
    val pendingReviewUsers: Int = 0,
    val schools: Int = 0,
    val colleges: Int = 0,
    val classes: Int = 0,
    val pendingLeaves: Int = 0,
    val teacherAppeals: Int = 0,
    val pendingGrowthSubmissions: Int = 0,
    val activeRankSeasons: Int = 0
)
