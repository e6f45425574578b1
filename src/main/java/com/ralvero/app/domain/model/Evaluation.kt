/*
 * Holds a student's five course scores; unset scores are 0, and createdAt defaults to construction
 * time in epoch milliseconds.
 */
package com.ralvero.app.domain.model

data class Evaluation(
    val id: Long = 0,
    val courseId: Long,
    val studentId: Long,
    val teachingQuality: Int = 0,
    val courseContent: Int = 0,
    val interactionLevel: Int = 0,
    val learningEffect: Int = 0,
    val overallSatisfaction: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val month: String = ""
)
