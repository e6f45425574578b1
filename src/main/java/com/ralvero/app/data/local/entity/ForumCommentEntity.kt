package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key. createdAt and updatedAt are read separately, so a new
 * row's two times may differ slightly.
 */
@Entity(tableName = "forum_comments")
data class ForumCommentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val postId: Long,
    val parentCommentId: Long = 0,
    val authorUserId: Long,
    val authorDisplayName: String,
    val authorRole: String,
    val isAnonymous: Boolean = false,
    val anonymousNickname: String = "",
    val content: String,
    val likeCount: Int = 0,
    val status: String = "ACTIVE",
    val isDeleted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
