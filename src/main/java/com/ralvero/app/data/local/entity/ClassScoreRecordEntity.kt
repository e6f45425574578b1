/*
 * Room row in class_score_records holding one score change for a student in a course.
 */
package com.ralvero.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Columns scoredBy and scoredAt store teacherId and createdAt, epoch milliseconds.
 */
@Entity(tableName = "class_score_records")
data class ClassScoreRecordEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val courseId: Long,
    val studentId: Long,
    @ColumnInfo(name = "scoredBy")
    val teacherId: Long,
    val scoreDelta: Int,
    val reason: String = "",
    @ColumnInfo(name = "scoredAt")
    val createdAt: Long = System.currentTimeMillis()
)
