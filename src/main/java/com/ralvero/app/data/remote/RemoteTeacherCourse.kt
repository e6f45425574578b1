/*
 * Carries one course record with its code, term, student count and list of sessions.
 */
package com.ralvero.app.data.remote

data class RemoteTeacherCourse(
    val id: String,
    val code: String,
    val name: String,
    val term: String,
    val studentCount: Int,
    val teacherName: String = "",
    val sessions: List<RemoteCourseSession>
)
