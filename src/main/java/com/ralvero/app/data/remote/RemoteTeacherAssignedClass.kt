/*
 * Holds one class assigned to a teacher; the college name may be null.
 */
package com.ralvero.app.data.remote

data class RemoteTeacherAssignedClass(
    val classId: String,
    val className: String,
    val classCode: String,
    val collegeName: String?
)
