/*
 * Immutable record of string fields plus two read-only string lists; startsAt and expiresAt stay
 * raw strings, unparsed here.
 */
package com.ralvero.app.data.remote

data class RemoteTemporaryAdminGrant(
    val id: String,
    val targetUserId: String,
    val displayName: String,
    val baseRole: String,
    val grantedRole: String,
    val label: String,
    val permissionScopes: List<String>,
    val tags: List<String>,
    val startsAt: String,
    val expiresAt: String,
    val status: String
)
