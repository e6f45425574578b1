/*
 * Defines the Room table of forum posts, each row scoped to one school and carrying author
 * details, optional anonymity, content, three counters, pin and moderation flags, and timestamps.
 * Image paths and tag ids are each stored as one string, empty by default. Several properties map
 * to differently named columns, so raw SQL must use authorId, is_deleted and the other column
 * names, not the Kotlin names.
 */
package com.ralvero.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Every index leads with schoolId, so SQLite can use them only when a query constrains schoolId.
 * A lookup by author or status alone scans the table.
 */
@Entity(
    tableName = "forum_posts",
    indices = [
        Index(value = ["schoolId", "createdAt"]),
        Index(value = ["schoolId", "likeCount"]),
        Index(value = ["schoolId", "authorId"]),
        Index(value = ["schoolId", "status", "is_deleted"]),
    ],
)
/**
 * An id of 0 lets Room assign the key on insert. The timestamp defaults run only when an argument
 * is omitted, so copy() keeps the old updatedAt unless it is passed explicitly.
 */
data class ForumPostEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "schoolId")
    val schoolId: Long,
    @ColumnInfo(name = "authorId")
    val authorUserId: Long,
    @ColumnInfo(name = "author_display_name")
    val authorDisplayName: String,
    @ColumnInfo(name = "author_role")
    val authorRole: String,
    @ColumnInfo(name = "is_anonymous")
    val isAnonymous: Boolean = false,
    @ColumnInfo(name = "anonymous_nickname")
    val anonymousNickname: String = "",
    val title: String,
    val content: String,
    @ColumnInfo(name = "image_paths")
    val imagePaths: String = "",
    @ColumnInfo(name = "tag_ids")
    val tagIds: String = "",
    @ColumnInfo(name = "likeCount")
    val likeCount: Int = 0,
    @ColumnInfo(name = "commentCount")
    val commentCount: Int = 0,
    @ColumnInfo(name = "favoriteCount")
    val favoriteCount: Int = 0,
    val isPinned: Boolean = false,
    val status: String = "active",
    @ColumnInfo(name = "is_deleted")
    val isDeleted: Boolean = false,
    @ColumnInfo(name = "createdAt")
    val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long = System.currentTimeMillis(),
)
