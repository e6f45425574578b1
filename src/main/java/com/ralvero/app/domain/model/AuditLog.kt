/*
 * Holds one logged action: who acted, in which role, on which target, with before and after values
 * as text.
 */
package com.ralvero.app.domain.model

/**
 * createdAt defaults to construction time in epoch milliseconds, and id, schoolId and collegeId
 * default to zero.
 */
data class AuditLog(
    val id: Long = 0L,
    val operatorUserId: Long,
    val operatorRole: String,
    val actionType: String,
    val targetType: String,
    val targetId: Long,
    val schoolId: Long = 0L,
    val collegeId: Long = 0L,
    val beforeValue: String = "",
    val afterValue: String = "",
    val reason: String = "",
    val isSensitive: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
