/*
 * Immutable audit log entry whose outcome, target and detail may be null, while actor, action and
 * createdAt may not.
 */
package com.ralvero.app.data.remote

data class RemoteAuditLog(
    val id: String,
    val source: String,
    val action: String,
    val outcome: String?,
    val actorDisplayName: String,
    val actorRole: String,
    val targetType: String?,
    val targetId: String?,
    val detail: String?,
    val createdAt: String,
)
