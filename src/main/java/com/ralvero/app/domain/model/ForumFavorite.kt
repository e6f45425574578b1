/*
 * Records one user's favorite of one post, timestamped at construction.
 */
package com.ralvero.app.domain.model

data class ForumFavorite(
    val id: Long = 0,
    val userId: Long,
    val postId: Long,
    val createdAt: Long = System.currentTimeMillis()
)
