/*
 * Room row recording that one user holds an admin role within a school, and which user granted it.
 */
package com.ralvero.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A new row is active by default and its college_id is 0 unless one is given; an id of 0 lets Room
 * assign one on insert.
 */
@Entity(tableName = "admin_role_assignments")
data class AdminRoleAssignmentEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "userId")
    val userId: Long,
    @ColumnInfo(name = "role_type")
    val roleType: String,
    @ColumnInfo(name = "school_id")
    val schoolId: Long,
    @ColumnInfo(name = "college_id")
    val collegeId: Long = 0,
    @ColumnInfo(name = "granted_by_user_id")
    val grantedByUserId: Long,
    @ColumnInfo(name = "created_at")
    val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "active")
    val isActive: Boolean = true
)
