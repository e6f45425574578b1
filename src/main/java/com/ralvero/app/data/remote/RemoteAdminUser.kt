/*
 * Carries one user record with role, status and identity type as plain Strings.
 */
package com.ralvero.app.data.remote

/**
 * Only collegeName and className may be null.
 */
data class RemoteAdminUser(
    val id: String,
    val displayName: String,
    val identityNumber: String,
    val identityType: String,
    val role: String,
    val status: String,
    val collegeName: String?,
    val className: String?
)
