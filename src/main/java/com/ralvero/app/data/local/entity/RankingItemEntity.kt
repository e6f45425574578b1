/*
 * Maps one user's score and rank under a rankType string to a Room row in the ranking_items table.
 */
package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With id left at 0, Room assigns the key on insert; schoolId and collegeId default to 0 and
 * snapshotDate to an empty string.
 */
@Entity(tableName = "ranking_items")
data class RankingItemEntity(
    @PrimaryKey(autoGenerate = true)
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
