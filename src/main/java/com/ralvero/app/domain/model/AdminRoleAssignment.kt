package com.ralvero.app.domain.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 学校管理员角色分配记录
 *
 * 记录每个用户被授予的管理员角色及对应学校（和可选学院）。
 */
@Entity(tableName = "admin_role_assignment")
data class AdminRoleAssignment(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val userId: Long,
    val roleType: UserRole,
    /** 所属（管理）学校 ID */
    val schoolId: Long,
    /** 所属（管理）学院 ID */
    val collegeId: Long = 0L,
    /** 授予此角色的用户 ID */
    val grantedByUserId: Long,
    val createdAt: Long = System.currentTimeMillis(),
    val isActive: Boolean = true
)
