package com.ralvero.app.data.local.entity

/**
 * Keeps both names alongside isAnonymous; schoolId and collegeId default to 0.
 */
data class RankingItemEntity(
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
