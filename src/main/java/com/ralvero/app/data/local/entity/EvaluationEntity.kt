package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Score fields default to 0. An id of 0 lets Room assign the key on insert.
 */
@Entity(tableName = "evaluations")
data class EvaluationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val courseId: Long,
    val studentId: Long,
    val teachingQuality: Int = 0,
    val courseContent: Int = 0,
    val interactionLevel: Int = 0,
    val learningEffect: Int = 0,
    val overallSatisfaction: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val month: String = "" // 评价月份
)
