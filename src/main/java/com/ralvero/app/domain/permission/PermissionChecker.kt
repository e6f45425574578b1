/*
 * Works out what a user may do by merging permission codes and roles from three sources: the
 * user's own base role, admin role bindings, and temporary admin grants that are currently in
 * force. getEffectivePermissions builds one EffectivePermissions value, and every can* check calls
 * it again, so each check reads the DAOs fresh. Each admin role is recorded with the school and
 * college it applies to. Scope checks match against those, while the anonymous-identity check uses
 * the user's own school. logAction writes one audit row and does not depend on the checks.
 */
package com.ralvero.app.domain.permission

import com.ralvero.app.data.local.dao.AdminRoleDao
import com.ralvero.app.data.local.dao.AuditLogDao
import com.ralvero.app.data.local.dao.TemporaryAdminDao
import com.ralvero.app.data.local.dao.UserDao
import com.ralvero.app.data.local.entity.AuditLogEntity
import com.ralvero.app.domain.model.PermissionCodes
import com.ralvero.app.domain.model.UserRole
import org.json.JSONArray
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 权限校验器
 * 多角色叠加取并集
 */
@Singleton
class PermissionChecker @Inject constructor(
    private val userDao: UserDao,
    private val adminRoleDao: AdminRoleDao,
    private val temporaryAdminDao: TemporaryAdminDao,
    private val auditLogDao: AuditLogDao
) {
    /**
     * 获取用户的全部权限（多角色叠加取并集）
     */
    suspend fun getEffectivePermissions(userId: Long): EffectivePermissions {
        // A missing user gets a default EffectivePermissions built from its defaults alone.
        val user = userDao.findById(userId) ?: return EffectivePermissions()
        // A frozen user returns early, so bindings and temporary grants are never read and
        // expireAll is not run on this call.
        if (user.isFrozen) return EffectivePermissions(isFrozen = true)

        val allPermissions = mutableSetOf<String>()
        val activeRoles = mutableListOf<UserRole>()

        // 基础角色（仅管理员角色计入 activeRoles）
        val baseRole = UserRole.fromCode(user.role)
        // TEACHER gains two codes but no active role or scope, so the canManage and canCreateAdmin
        // checks return false for a teacher with no bindings.
        when (baseRole) {
            UserRole.STUDENT -> {}
            UserRole.TEACHER -> {
                allPermissions.add("COURSE_MANAGE")
                allPermissions.add("CLASS_MANAGE")
            }
            UserRole.SUPER_ADMIN -> {
                allPermissions.addAll(PermissionCodes.allPermissions)
                activeRoles.add(UserRole.SUPER_ADMIN)
            }
            UserRole.SCHOOL_ADMIN -> {
                // School admins get these eleven fixed codes. Neither this list nor the college
                // list contains ANONYMOUS_IDENTITY_VIEW, so that code can come only from
                // PermissionCodes.allPermissions or a temporary grant's JSON.
                allPermissions.addAll(
                    listOf(
                        "USER_MANAGE", "COURSE_MANAGE",
                        "CLASS_MANAGE", "ACTIVITY_REVIEW",
                        "FORUM_REVIEW", "ADMIN_MANAGE",
                        "TEMP_ADMIN_MANAGE", "NOTICE_MANAGE",
                        "DATA_EXPORT", "OPERATION_LOG_VIEW",
                        "GROWTH_RULE_MANAGE"
                    )
                )
                activeRoles.add(UserRole.SCHOOL_ADMIN)
            }
            UserRole.COLLEGE_ADMIN -> {
                // College admins get seven codes. Compared with school admins they lack
                // ADMIN_MANAGE, TEMP_ADMIN_MANAGE, OPERATION_LOG_VIEW and GROWTH_RULE_MANAGE.
                allPermissions.addAll(
                    listOf(
                        "USER_MANAGE", "COURSE_MANAGE",
                        "CLASS_MANAGE", "ACTIVITY_REVIEW",
                        "FORUM_REVIEW",
                        "NOTICE_MANAGE", "DATA_EXPORT"
                    )
                )
                activeRoles.add(UserRole.COLLEGE_ADMIN)
            }
            else -> {}
        }
        // Each held role keeps the scope it was given: the base role the user's own school and
        // college, a binding or a temporary grant the ones written on it.
        val scopes = activeRoles.map { RoleScope(it, user.schoolId, user.collegeId) }.toMutableList()

        // 角色绑定中的额外角色
        val userRoles = adminRoleDao.getByUser(userId)
        // Every bound role is added to activeRoles and scopes, whatever its type. Only the three
        // admin types add permission codes.
        for (role in userRoles) {
            val boundRole = UserRole.fromCode(role.roleType)
            activeRoles.add(boundRole)
            scopes.add(RoleScope(boundRole, role.schoolId, role.collegeId))
            when (boundRole) {
                UserRole.SUPER_ADMIN -> allPermissions.addAll(PermissionCodes.allPermissions)
                UserRole.SCHOOL_ADMIN -> allPermissions.addAll(
                    listOf(
                        "USER_MANAGE", "COURSE_MANAGE",
                        "CLASS_MANAGE", "ACTIVITY_REVIEW",
                        "FORUM_REVIEW", "ADMIN_MANAGE",
                        "TEMP_ADMIN_MANAGE", "NOTICE_MANAGE",
                        "DATA_EXPORT", "OPERATION_LOG_VIEW",
                        "GROWTH_RULE_MANAGE"
                    )
                )
                UserRole.COLLEGE_ADMIN -> allPermissions.addAll(
                    listOf(
                        "USER_MANAGE", "COURSE_MANAGE",
                        "CLASS_MANAGE", "ACTIVITY_REVIEW",
                        "FORUM_REVIEW",
                        "NOTICE_MANAGE", "DATA_EXPORT"
                    )
                )
                else -> {}
            }
        }

        // 临时管理员权限
        val now = System.currentTimeMillis()
        val tempAdmins = temporaryAdminDao.getActiveByUser(userId)
        for (temp in tempAdmins) {
            // A temporary grant counts only while its status is active and now lies inside
            // [startAt, endAt], both ends inclusive. This holds whatever rows the DAO returns.
            if (temp.status == "active" && temp.startAt <= now && temp.endAt >= now) {
                activeRoles.add(UserRole.fromCode(temp.roleType))
                scopes.add(RoleScope(UserRole.fromCode(temp.roleType), temp.schoolId, temp.collegeId))
                // If a grant's permissionCodes is not a JSON array of strings, its role and scope
                // still count. Codes read before the failure stay in the set and the rest are
                // dropped silently.
                try {
                    val perms = JSONArray(temp.permissionCodes)
                    for (j in 0 until perms.length()) {
                        allPermissions.add(perms.getString(j))
                    }
                } catch (_: Exception) {}
            }
        }

        // 检测过期
        temporaryAdminDao.expireAll(now)

        // distinct() removes repeated roles, for example SCHOOL_ADMIN as both base role and
        // binding, but scopes keep one entry per source. isFrozen is always false at this point.
        return EffectivePermissions(
            permissions = allPermissions.toSet(),
            activeRoles = activeRoles.distinct(),
            isFrozen = user.isFrozen,
            schoolId = user.schoolId,
            collegeId = user.collegeId,
            scopes = scopes
        )
    }

    /** 校验是否允许在目标学校内操作 */
    suspend fun canManageSchool(userId: Long, targetSchoolId: Long): Boolean {
        val perms = getEffectivePermissions(userId)
        if (perms.isFrozen) return false
        // SUPER_ADMIN bypasses scope checks entirely, whichever source granted it.
        if (perms.activeRoles.contains(UserRole.SUPER_ADMIN)) return true
        // The scope is the school of the role that grants it: a SCHOOL_ADMIN bound to school 5
        // (or a temporary school admin granted there) gets true for target 5, whatever the user's
        // own schoolId.
        return perms.scopes.any { it.role in listOf(UserRole.SCHOOL_ADMIN, UserRole.TEMP_SCHOOL_ADMIN) && it.schoolId == targetSchoolId }
    }

    /** 校验是否允许在目标学院内操作 */
    suspend fun canManageCollege(userId: Long, targetSchoolId: Long, targetCollegeId: Long): Boolean {
        val perms = getEffectivePermissions(userId)
        if (perms.isFrozen) return false
        if (perms.activeRoles.contains(UserRole.SUPER_ADMIN)) return true
        // The role's own school must match. A (temporary) COLLEGE_ADMIN needs both the school and
        // the college of its scope to match.
        return perms.scopes.any {
            // && binds tighter than ||, so the college is compared only for college roles. For
            // example, a COLLEGE_ADMIN scope (school 3, college 7) passes target (3, 7) but fails
            // (3, 8). A SCHOOL_ADMIN scope on school 3 passes any college in school 3.
            it.schoolId == targetSchoolId && (it.role in listOf(UserRole.SCHOOL_ADMIN, UserRole.TEMP_SCHOOL_ADMIN) ||
                it.role in listOf(UserRole.COLLEGE_ADMIN, UserRole.TEMP_COLLEGE_ADMIN) && it.collegeId == targetCollegeId)
        }
    }

    /** 校验匿名身份查看权限 */
    suspend fun canViewAnonymousIdentity(userId: Long, targetSchoolId: Long): Boolean {
        val perms = getEffectivePermissions(userId)
        // No frozen check is made here. Whether a frozen user passes depends on hasPermission
        // applied to that early-return value.
        if (!perms.hasPermission("ANONYMOUS_IDENTITY_VIEW")) return false
        // This compares the user's own schoolId, not a role scope. A user from school 2 bound as
        // admin of school 5 is refused for target 5 unless SUPER_ADMIN.
        if (perms.schoolId != targetSchoolId && !perms.activeRoles.contains(UserRole.SUPER_ADMIN)) return false
        return true
    }

    /** 校验是否允许创建指定类型的管理员 */
    suspend fun canCreateAdmin(userId: Long, targetRole: UserRole): Boolean {
        val perms = getEffectivePermissions(userId)
        if (perms.isFrozen) return false
        // Only roles in activeRoles are consulted, not their scopes. So a SCHOOL_ADMIN of one
        // school passes for a COLLEGE_ADMIN target with no check of where that admin will serve.
        return when (targetRole) {
            UserRole.SCHOOL_ADMIN -> perms.activeRoles.contains(UserRole.SUPER_ADMIN)
            UserRole.COLLEGE_ADMIN -> perms.activeRoles.any { it in listOf(UserRole.SUPER_ADMIN, UserRole.SCHOOL_ADMIN) }
            UserRole.TEMP_SCHOOL_ADMIN -> perms.activeRoles.any { it in listOf(UserRole.SUPER_ADMIN, UserRole.SCHOOL_ADMIN) }
            UserRole.TEMP_COLLEGE_ADMIN -> perms.activeRoles.any { it in listOf(UserRole.SUPER_ADMIN, UserRole.SCHOOL_ADMIN, UserRole.COLLEGE_ADMIN) }
            else -> false
        }
    }

    /** 记录审计日志 */
    suspend fun logAction(
        operatorUserId: Long, operatorRole: String, actionType: String,
        targetType: String, targetId: Long, schoolId: Long = 0, collegeId: Long = 0,
        beforeValue: String = "", afterValue: String = "", reason: String = "",
        isSensitive: Boolean = false
    ) {
        // Only the listed fields are set. schoolId and collegeId default to 0 and the text fields
        // to empty strings when the caller gives none.
        auditLogDao.insert(
            AuditLogEntity(
                operatorUserId = operatorUserId,
                operatorRole = operatorRole,
                actionType = actionType,
                targetType = targetType,
                targetId = targetId,
                schoolId = schoolId,
                collegeId = collegeId,
                beforeValue = beforeValue,
                afterValue = afterValue,
                reason = reason,
                isSensitive = isSensitive
            )
        )
    }
}
