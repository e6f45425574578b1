/*
 * Room table of evaluations: one row per student rating of a course, with five integer scores that
 * each default to 0.
 */
package com.ralvero.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Four properties map to differently named columns, so raw SQL must use targetCourseId,
 * targetStudentId, teacherSubmittedAt and monthTag.
 */
@Entity(tableName = "evaluations")
data class EvaluationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "targetCourseId")
    val courseId: Long,
    @ColumnInfo(name = "targetStudentId")
    val studentId: Long,
    val teachingQuality: Int = 0,
    val courseContent: Int = 0,
    val interactionLevel: Int = 0,
    val learningEffect: Int = 0,
    val overallSatisfaction: Int = 0,
    @ColumnInfo(name = "teacherSubmittedAt")
    val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "monthTag")
    val month: String = "" // 评价月份
)
