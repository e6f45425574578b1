/*
 * Bundles grant, candidate and log lists into one read-only value.
 */
package com.ralvero.app.data.remote

data class RemoteTemporaryAdminWorkspace(
    val grants: List<RemoteTemporaryAdminGrant>,
    val candidates: List<RemoteTemporaryAdminCandidate>,
    val logs: List<RemoteTemporaryAdminLog>
)
