/*
 * Holds one staff candidate as sent remotely; collegeName may be null.
 */
package com.ralvero.app.data.remote

data class RemoteStaffCandidate(
    val id: String,
    val displayName: String,
    val account: String,
    val role: String,
    val schoolId: String,
    val collegeName: String?,
)
