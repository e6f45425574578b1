/*
 * Immutable record for a forum post: author fields, content, image paths, tag ids, counters and
 * per-viewer like and favorite flags.
 */
package com.ralvero.app.domain.model

/**
 * Each omitted timestamp reads System.currentTimeMillis() separately at construction; fields are
 * val, so updates use copy().
 */
data class ForumPost(
    val id: Long = 0,
    val schoolId: Long,
    val authorUserId: Long,
    val authorDisplayName: String,
    val authorRole: String,
    val isAnonymous: Boolean = false,
    val anonymousNickname: String = "",
    val title: String,
    val content: String,
    val imagePaths: List<String> = emptyList(),
    val tagIds: List<String> = emptyList(),
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val favoriteCount: Int = 0,
    val status: String = "ACTIVE",
    val isDeleted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isLikedByCurrentUser: Boolean = false,
    val isFavoritedByCurrentUser: Boolean = false
)
