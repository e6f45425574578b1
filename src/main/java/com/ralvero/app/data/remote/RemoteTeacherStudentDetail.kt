/*
 * Holds a student record that adds class id and an optional full phone to the list-row fields.
 */
package com.ralvero.app.data.remote

data class RemoteTeacherStudentDetail(
    val studentId: String,
    val studentNumber: String,
    val displayName: String?,
    val collegeId: String?,
    val classId: String?,
    val className: String?,
    val leaveStatus: String?,
    val phoneLast4: String?,
    val phone: String? = null
)
