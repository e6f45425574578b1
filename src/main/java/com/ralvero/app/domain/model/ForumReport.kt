/*
 * Immutable report against a target given by targetType and targetId; defaults set status to
 * PENDING and createdAt to construction time.
 */
package com.ralvero.app.domain.model

data class ForumReport(
    val id: Long = 0,
    val reporterUserId: Long,
    val targetType: String,
    val targetId: Long,
    val reason: String,
    val description: String = "",
    val status: String = "PENDING",
    val handledByUserId: Long = 0,
    val handleResult: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
