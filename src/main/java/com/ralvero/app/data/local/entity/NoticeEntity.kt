package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A notice for a school, or for one college when collegeId is not 0. expiresAt is in epoch
 * milliseconds; null means the notice never expires.
 */
@Entity(tableName = "notices")
data class NoticeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val schoolId: Long,
    val collegeId: Long = 0,
    val isPublished: Boolean = true,
    val isPinned: Boolean = false,
    val expiresAt: Long? = null,
    val publishedAt: Long = System.currentTimeMillis()
)
