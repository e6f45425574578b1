/*
 * Holds one forum post's title, content, category, author, pin, feature and lock flags, like,
 * comment and favorite counts, image paths and timestamps. Also holds liked, favorited and the
 * permission flags.
 */
package com.ralvero.app.data.remote

/**
 * canEdit and canDelete default to false when not supplied.
 */
data class RemoteForumPost(
    val id: String,
    val title: String,
    val content: String,
    val categoryName: String?,
    val authorDisplayName: String,
    val authorRole: String?,
    val isPinned: Boolean,
    val isFeatured: Boolean,
    val isLocked: Boolean,
    val likeCount: Int,
    val commentCount: Int,
    val favoriteCount: Int,
    val liked: Boolean,
    val favorited: Boolean,
    val imagePaths: List<String>,
    val createdAt: String,
    val editedAt: String?,
    val canEdit: Boolean = false,
    val canDelete: Boolean = false,
)
