/*
 * A counselor account tied to one collegeId, carrying its own list of assignments.
 */
package com.ralvero.app.data.remote

data class RemoteCounselor(
    val id: String,
    val account: String,
    val displayName: String,
    val email: String,
    val collegeId: String,
    val status: String,
    val assignments: List<RemoteCounselorAssignment>,
)
