/*
 * One course session with its students, each of whom may carry a score record.
 */
package com.ralvero.app.data.remote

data class RemoteClassroomRoster(
    val courseId: String,
    val courseName: String,
    val sessionId: String,
    val sessionTitle: String,
    val sessionStatus: String,
    val students: List<RemoteClassroomStudent>,
)
