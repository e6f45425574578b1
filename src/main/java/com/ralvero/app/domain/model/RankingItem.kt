/*
 * Holds one leaderboard entry; userId, displayName, score, rank and rankType must be supplied.
 */
package com.ralvero.app.domain.model

/**
 * schoolId and collegeId default to zero when not given.
 */
data class RankingItem(
    val id: Long = 0,
    val userId: Long,
    val displayName: String,
    val isAnonymous: Boolean = false,
    val anonymousDisplayName: String = "",
    val score: Int,
    val rank: Int,
    val rankType: String,
    val schoolId: Long = 0,
    val collegeId: Long = 0,
    val snapshotDate: String = ""
)
