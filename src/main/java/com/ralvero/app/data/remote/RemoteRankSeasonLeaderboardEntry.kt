/*
 * Holds one leaderboard row. Only rankChange may be null, and every field must be supplied.
 */
package com.ralvero.app.data.remote

data class RemoteRankSeasonLeaderboardEntry(
    val rank: Int,
    val rankChange: Int?,
    val displayName: String,
    val anonymous: Boolean,
    val points: Int,
    val tier: String,
    val division: Int,
    val isMe: Boolean,
)
