/*
 * Carries one season leaderboard result. Every field has a default, so an empty instance is
 * unavailable and has no entries.
 */
package com.ralvero.app.data.remote

data class RemoteRankSeasonLeaderboard(
    val available: Boolean = false,
    val seasonId: String? = null,
    val seasonName: String? = null,
    val semesterCode: String? = null,
    val total: Int = 0,
    val entries: List<RemoteRankSeasonLeaderboardEntry> = emptyList(),
    val nextCursor: Int? = null,
    val reason: String? = null,
)
