/*
 * Holds one course a student can evaluate, with its teacher, deadline and evaluation state.
 */
package com.ralvero.app.data.remote

data class RemoteStudentEvaluationCourse(
    val courseId: String,
    val courseName: String,
    val courseCode: String,
    val teacherName: String,
    val deadlineAt: String,
    val evaluated: Boolean,
    val evaluationScores: Map<String, Int> = emptyMap(),
    val suggestion: String? = null
)
