package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.TseItem

/**
 * isLoading and submitting are separate flags, and both may be true together.
 */
data class TeacherEvaluationUiState(
    val isLoading: Boolean = false,
    val submitting: Boolean = false,
    val items: List<TseItem> = emptyList(),
    val message: String? = null,
    val error: String? = null
)
