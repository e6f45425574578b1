/*
 * Holds one student's classroom record with course, session, teacher and score change; note may be
 * null.
 */
package com.ralvero.app.data.remote

data class RemoteStudentClassroomRecord(
    val id: String,
    val courseName: String,
    val sessionTitle: String,
    val teacherName: String,
    val scoreDelta: Int,
    val reasonCode: String,
    val note: String?,
    val createdAt: String,
)
