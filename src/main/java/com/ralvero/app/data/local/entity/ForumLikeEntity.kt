/*
 * Room table of likes, each keyed by user, a targetType string and a targetId, so one table can
 * hold likes on different kinds of target.
 */
package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "forum_likes"
)
data class ForumLikeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val userId: Long,
    val targetType: String,
    val targetId: Long,
    val createdAt: Long = System.currentTimeMillis()
)
