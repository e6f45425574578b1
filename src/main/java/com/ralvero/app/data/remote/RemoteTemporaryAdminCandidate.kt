/*
 * Immutable holder for four string fields, compared by value equality.
 */
package com.ralvero.app.data.remote

data class RemoteTemporaryAdminCandidate(
    val id: String,
    val displayName: String,
    val role: String,
    val maskedAccount: String
)
