/*
 * Carries a login's access token, role, user identity and a password-change-required flag.
 */
package com.ralvero.app.data.remote

data class RemoteLoginResult(
    val accessToken: String,
    val role: String,
    val displayName: String,
    val userId: String,
    val mustChangePassword: Boolean
)
