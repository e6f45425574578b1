/*
 * Loads a student's evaluation records and creates or revises evaluations through the API client,
 * publishing progress, results and messages in one state flow. Both operations first read an
 * access token and stop with a login-expired error when it is blank. A successful submit sets a
 * message, reloads the student's list and then calls the caller's callback.
 */
package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.remote.listTeacherStudentEvaluations
import com.ralvero.app.data.remote.submitTeacherStudentEvaluation
import com.ralvero.app.data.remote.updateTeacherStudentEvaluation
import com.ralvero.app.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class TeacherEvaluationViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val apiClient: QcmApiClient
) : ViewModel() {

    /**
     * Every step replaces the value with a copy, so fields a step does not name, such as items
     * during a reload, keep their previous values.
     */
    private val _state = MutableStateFlow(TeacherEvaluationUiState())
    val state: StateFlow<TeacherEvaluationUiState> = _state.asStateFlow()

    fun load(studentUserId: String) {
        viewModelScope.launch {
            // Clears any earlier error before the request, while the previous list stays visible
            // until the new one arrives.
            _state.value = _state.value.copy(isLoading = true, error = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(isLoading = false, error = "登录状态已失效")
                return@launch
            }
            apiClient.listTeacherStudentEvaluations(token, studentUserId)
                .onSuccess { list ->
                    _state.value = _state.value.copy(isLoading = false, items = list)
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(isLoading = false, error = e.message ?: "评价记录加载失败")
                }
        }
    }

    /**
     * The evaluation type and period key are used only when creating; a revision sends just the
     * dimensions and comment.
     */
    fun submit(
        studentUserId: String,
        evaluationType: String,
        periodKey: String?,
        dimensions: Map<String, Int>,
        comment: String?,
        evaluationIdToUpdate: String? = null,
        onDone: () -> Unit
    ) {
        viewModelScope.launch {
            _state.value = _state.value.copy(submitting = true, message = null, error = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(submitting = false, error = "登录状态已失效")
                return@launch
            }
            // An existing evaluation id means a revision of that evaluation instead of a new one
            val result = if (!evaluationIdToUpdate.isNullOrBlank()) {
                // The student id is not sent on this path; the evaluation id alone identifies the
                // record.
                apiClient.updateTeacherStudentEvaluation(token, evaluationIdToUpdate, dimensions, comment)
            } else {
                apiClient.submitTeacherStudentEvaluation(
                    token,
                    studentUserId,
                    evaluationType,
                    periodKey,
                    dimensions,
                    comment
                )
            }
            result
                .onSuccess { mutation ->
                    val msg = if (mutation.revisionNo > 1) "评价已更新（第 ${mutation.revisionNo} 版）" else "评价已提交"
                    _state.value = _state.value.copy(submitting = false, message = msg)
                    // The reload runs in its own coroutine, so onDone runs before the refreshed
                    // list arrives; the reload clears error but leaves this message in place.
                    load(studentUserId)
                    onDone()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(submitting = false, error = e.message ?: "提交失败")
                }
        }
    }
}
