/*
 * Room row in course_enrollments linking a student to a course.
 */
package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows start active; enrolledAt defaults to construction time in milliseconds.
 */
@Entity(tableName = "course_enrollments")
data class CourseEnrollmentEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val courseId: Long,
    val studentId: Long,
    val isActive: Boolean = true,
    val enrolledAt: Long = System.currentTimeMillis()
)
