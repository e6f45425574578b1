package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Non-null columns use 0 or "" in place of null, and status starts as PENDING. Both timestamps are
 * set when the object is built.
 */
@Entity(tableName = "temporary_admin_assignments")
data class TemporaryAdminAssignmentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val userId: Long,
    val roleType: String,
    val schoolId: Long,
    val collegeId: Long = 0,
    val permissionCodes: String = "",
    val startAt: Long,
    val endAt: Long,
    val status: String = "PENDING",
    val reason: String = "",
    val createdByUserId: Long,
    val approvedByUserId: Long = 0,
    val terminatedByUserId: Long = 0,
    val terminatedAt: Long = 0,
    val terminationReason: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
