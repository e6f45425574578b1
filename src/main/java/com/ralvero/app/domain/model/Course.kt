/*
 * Holds a course with its teacher's id and name, its school and college ids, and optional schedule
 * details.
 */
package com.ralvero.app.domain.model

data class Course(
    val id: Long = 0L,
    val name: String,
    val teacherId: Long,
    val teacherName: String,
    val schoolId: Long,
    val collegeId: Long,
    val schedule: String = "",
    val classroom: String = "",
    val studentCount: Int = 0
)
