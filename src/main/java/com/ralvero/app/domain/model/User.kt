/*
 * Immutable user record tying an account and role to a school; id defaults to 0 and createdAt to
 * construction time.
 */
package com.ralvero.app.domain.model

data class User(
    val id: Long = 0,
    val account: String,
    val displayName: String,
    val role: UserRole,
    val schoolId: Long,
    val collegeId: Long = 0,
    val major: String = "",
    val className: String = "",
    val phone: String = "",
    val isFrozen: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
