/*
 * Bundles a user's granted permission codes, active roles, frozen flag and per-role school and
 * college scopes, and answers permission and role checks from the permissions set and activeRoles
 * list alone.
 */
package com.ralvero.app.domain.permission

import com.ralvero.app.domain.model.UserRole

data class EffectivePermissions(
    val permissions: Set<String> = emptySet(),
    val activeRoles: List<UserRole> = emptyList(),
    val isFrozen: Boolean = false,
    val schoolId: Long = 0,
    val collegeId: Long = 0,
    val scopes: List<RoleScope> = emptyList()
) {
    fun hasPermission(code: String): Boolean = code in permissions
    /**
     * Called with no roles, this returns false.
     */
    fun hasAnyRole(vararg roles: UserRole): Boolean = activeRoles.any { it in roles }
    /**
     * Trusts each role's own isAdmin flag, unlike isSuperAdmin, which matches SUPER_ADMIN only.
     */
    fun isAdmin(): Boolean = activeRoles.any { it.isAdmin }
    fun isSuperAdmin(): Boolean = activeRoles.contains(UserRole.SUPER_ADMIN)
}

/** One held role and the school and college it applies to. */
data class RoleScope(val role: UserRole, val schoolId: Long, val collegeId: Long)
