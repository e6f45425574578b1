/*
 * Holds one time-bounded grant of a role to a user within a school, with optional college,
 * permission codes, approval and early-termination details.
 */
package com.ralvero.app.domain.model

/**
 * New instances start PENDING; createdAt and updatedAt take the clock at construction, and copy()
 * keeps them unless given.
 */
data class TemporaryAdminAssignment(
    val id: Long = 0,
    val userId: Long,
    val roleType: UserRole,
    val schoolId: Long,
    val collegeId: Long = 0L,
    val permissionCodes: List<String> = emptyList(),
    val startAt: Long,
    val endAt: Long,
    val status: TempAdminStatus = TempAdminStatus.PENDING,
    val reason: String = "",
    val createdByUserId: Long,
    val approvedByUserId: Long = 0L,
    val terminatedByUserId: Long = 0L,
    val terminatedAt: Long = 0L,
    val terminationReason: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
