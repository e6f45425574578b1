/*
 * Holds a user's id, name, role and school code; mustChangePassword defaults to false and email to
 * null.
 */
package com.ralvero.app.data.remote

data class RemoteCurrentUser(
    val userId: String,
    val displayName: String,
    val role: String,
    val schoolCode: String,
    val mustChangePassword: Boolean = false,
    val email: String? = null
)
