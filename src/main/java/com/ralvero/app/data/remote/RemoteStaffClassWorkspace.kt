/*
 * Groups staff candidates, assignable classes and existing assignments into one value.
 */
package com.ralvero.app.data.remote

data class RemoteStaffClassWorkspace(
    val candidates: List<RemoteStaffCandidate>,
    val classes: List<RemoteAssignableClass>,
    val assignments: List<RemoteStaffClassAssignment>,
)
