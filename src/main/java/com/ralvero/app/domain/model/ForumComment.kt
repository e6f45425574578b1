/*
 * Describes a comment on a forum post, with author details, anonymity, like and reply counts and
 * moderation flags; parentCommentId defaults to 0, and both timestamps default to construction
 * time in epoch milliseconds.
 */
package com.ralvero.app.domain.model

data class ForumComment(
    val id: Long = 0,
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
    val updatedAt: Long = System.currentTimeMillis(),
    val replyCount: Int = 0,
    val isLikedByCurrentUser: Boolean = false
)
