package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OperationsViewModel(
    private val authRepository: AuthRepository,
    private val apiClient: QcmApiClient,
) : ViewModel() {
    private val _teacherState = MutableStateFlow(TeacherWorkspaceUiState())
    fun markTeacherNotificationRead(notificationId: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // A blank token ends this silently, with no error shown, unlike a classroom submit.
            if (token.isBlank()) return@launch
            // The local status changes to READ only after the server accepts. On failure the list
            // stays as it was.
            apiClient.markNotificationRead(token, notificationId).onSuccess {
                _teacherState.value = _teacherState.value.copy(
                    notifications = _teacherState.value.notifications.map { item ->
                        if (item.id == notificationId) item.copy(status = "READ") else item
                    },
                )
            }
        }
    }

    fun closeTeacherRoster() {
        // Messages are cleared too, so they don't carry over when another roster opens.
        _teacherState.value = _teacherState.value.copy(roster = null, successMessage = null, errorMessage = null)
    }

    fun submitTeacherClassroomRecord(
        studentUserId: String,
        scoreDelta: Int,
        reasonCode: String,
        note: String,
    ) {
        // Course and session ids are captured here, before the launch, so the submit and the
        // refresh use the roster that was open at call time. With no roster open, nothing happens.
        val roster = _teacherState.value.roster ?: return
        viewModelScope.launch {
            // Both messages are cleared first so a stale result never shows beside the new
            // request.
            _teacherState.value = _teacherState.value.copy(isLoading = true, errorMessage = null, successMessage = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _teacherState.value = _teacherState.value.copy(
                    isLoading = false,
                    errorMessage = "登录状态已失效，请重新登录",
                )
                return@launch
            }
            apiClient.submitTeacherClassroomRecord(
                token = token,
                courseId = roster.courseId,
                sessionId = roster.sessionId,
                studentUserId = studentUserId,
                scoreDelta = scoreDelta,
                reasonCode = reasonCode,
                note = note,
            )
                .onSuccess { successMessage ->
                    _teacherState.value = _teacherState.value.copy(
                        isLoading = false,
                        successMessage = successMessage,
                    )
                    // Refresh the roster so the new record shows up.
                    loadTeacherRoster(roster.courseId, roster.sessionId)
                }
                .onFailure { throwable ->
                    _teacherState.value = _teacherState.value.copy(
                        isLoading = false,
                        errorMessage = throwable.message ?: "课堂记录提交失败",
                    )
                }
        }
    }
}
