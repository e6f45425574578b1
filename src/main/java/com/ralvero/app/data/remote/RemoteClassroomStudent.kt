/*
 * A roster student whose leaveStatus defaults to NONE and whose record may be null.
 */
package com.ralvero.app.data.remote

data class RemoteClassroomStudent(
    val id: String,
    val displayName: String,
    val className: String?,
    val leaveStatus: String = "NONE",
    val record: RemoteClassroomRecord?,
)
