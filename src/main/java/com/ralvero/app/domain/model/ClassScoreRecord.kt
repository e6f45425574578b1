/*
 * Holds one signed score change for a student in a course, together with a teacher id.
 */
package com.ralvero.app.domain.model

data class ClassScoreRecord(
    val id: Long = 0L,
    val courseId: Long,
    val studentId: Long,
    val teacherId: Long,
    val scoreDelta: Int,
    val reason: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
