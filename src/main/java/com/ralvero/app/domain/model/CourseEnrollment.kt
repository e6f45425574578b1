/*
 * Links one student to one course, and enrolledAt defaults to construction time in epoch
 * milliseconds.
 */
package com.ralvero.app.domain.model

data class CourseEnrollment(
    val id: Long = 0L,
    val courseId: Long,
    val studentId: Long,
    val enrolledAt: Long = System.currentTimeMillis()
)
