/*
 * Room row in courses describing one course, its teacher, school and college.
 */
package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * studentCount is a stored column starting at 0; schedule and classroom default empty.
 */
@Entity(tableName = "courses")
data class CourseEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val teacherId: Long,
    val teacherName: String,
    val schoolId: Long,
    val collegeId: Long,
    val schedule: String = "",
    val classroom: String = "",
    val isActive: Boolean = true,
    val studentCount: Int = 0
)
