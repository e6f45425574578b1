/*
 * Plain value holding one class's id, name and code, plus an optional college name.
 */
package com.ralvero.app.viewmodel

data class TeacherAssignedClassUi(
    val classId: String,
    val className: String,
    val classCode: String,
    val collegeName: String?
)
