/*
 * Records a user's like of a target named by type and id.
 */
package com.ralvero.app.domain.model

data class ForumLike(
    val id: Long = 0,
    val userId: Long,
    val targetType: String,
    val targetId: Long,
    val createdAt: Long = System.currentTimeMillis()
)
