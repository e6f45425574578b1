/*
 * Immutable state for a list of teacher student evaluations, with separate loading and submitting
 * flags and optional message and error text.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteTeacherStudentEvaluation

data class TeacherEvaluationUiState(
    val isLoading: Boolean = false,
    val submitting: Boolean = false,
    val items: List<RemoteTeacherStudentEvaluation> = emptyList(),
    val message: String? = null,
    val error: String? = null
)
