/*
 * Holds one student list row, where name, college, class and phone tail may be null.
 */
package com.ralvero.app.data.remote

data class RemoteTeacherStudent(
    val studentId: String,
    val studentNumber: String,
    val displayName: String?,
    val collegeId: String?,
    val className: String?,
    val leaveStatus: String,
    val phoneLast4: String?
)
