/*
 * Room table of forum comments: each row belongs to a post, carries author, anonymity, like count
 * and deletion fields, and may reference a parent comment id.
 */
package com.ralvero.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * parentCommentId and authorUserId are stored as parentId and authorId; both timestamps default to
 * construction time, and copy() keeps the old updatedAt unless a new one is passed.
 */
@Entity(tableName = "forum_comments")
data class ForumCommentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val postId: Long,
    @ColumnInfo(name = "parentId")
    val parentCommentId: Long = 0,
    @ColumnInfo(name = "authorId")
    val authorUserId: Long,
    val authorDisplayName: String,
    val authorRole: String,
    val isAnonymous: Boolean = false,
    val anonymousNickname: String = "",
    val content: String,
    val likeCount: Int = 0,
    val status: String = "active",
    val isDeleted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
