package com.ralvero.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Non-null columns use 0 or "" in place of null, and status starts as pending. The timestamps are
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
    @ColumnInfo(name = "expiresAt")
    val endAt: Long,
    val status: String = "pending",
    val reason: String = "",
    val createdByUserId: Long,
    val approvedByUserId: Long = 0,
    @ColumnInfo(name = "terminatorId")
    val terminatedByUserId: Long = 0,
    val terminatedAt: Long = 0,
    val terminationReason: String = "",
    val grantedAt: Long = System.currentTimeMillis(),
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
