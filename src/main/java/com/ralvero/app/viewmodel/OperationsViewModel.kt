package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.repository.AuthRepository
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OperationsViewModel @Inject constructor(
    internal val authRepository: AuthRepository,
    internal val apiClient: QcmApiClient
) : ViewModel() {
    private val _teacherState = MutableStateFlow(TeacherWorkspaceUiState())
    val teacherState: StateFlow<TeacherWorkspaceUiState> = _teacherState.asStateFlow()

    internal val _adminState = MutableStateFlow(AdminWorkspaceUiState())
    val adminState: StateFlow<AdminWorkspaceUiState> = _adminState.asStateFlow()

    fun loadTeacherWorkspace() {
        viewModelScope.launch {
            _teacherState.value = _teacherState.value.copy(loading = true, error = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                // This replaces the whole state, dropping any data already loaded, unlike the
                // roster path, which keeps it.
                _teacherState.value = TeacherWorkspaceUiState(error = "登录状态已失效，请重新登录")
                return@launch
            }
            // The three requests run concurrently and are awaited in order, so total wait is the
            // slowest one.
            val coursesResult = async { loadCourses(token) }
            val rankingResult = async { loadRanking(token) }
            val notificationsResult = async { loadNotifications(token) }
            val courses = coursesResult.await()
            if (courses.isFailure) {
                // Wait for the other requests before reporting the failure
                rankingResult.await()
                notificationsResult.await()
                _teacherState.value = TeacherWorkspaceUiState(error = courses.exceptionOrNull()?.message ?: "教师工作台加载失败")
                return@launch
            }
            val ranking = rankingResult.await()
            val notifications = notificationsResult.await()
            // Only a courses failure is fatal. A failed ranking becomes null and failed
            // notifications an empty list. The whole state is replaced, so roster and
            // selectedSessionId fall back to their defaults.
            _teacherState.value = TeacherWorkspaceUiState(
                courses = courses.getOrThrow(),
                ranking = ranking.getOrNull(),
                notifications = notifications.getOrElse { emptyList() }
            )
        }
    }

    fun loadTeacherRoster(courseId: String, sessionId: String) {
        viewModelScope.launch {
            // selectedSessionId is cleared here and not set again by this method, even on success.
            _teacherState.value = _teacherState.value.copy(loading = true, error = null, selectedSessionId = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _teacherState.value = _teacherState.value.copy(loading = false, error = "登录状态已失效，请重新登录")
                return@launch
            }
            val result = apiClient.getTeacherClassroomRoster(token, courseId, sessionId)
            result.fold(
                onSuccess = { _teacherState.value = _teacherState.value.copy(loading = false, roster = it) },
                onFailure = { _teacherState.value = _teacherState.value.copy(loading = false, error = it.message ?: "学生名单加载失败") }
            )
        }
    }

    fun refreshTeacherRealtime() {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                // Without a token the refresh does nothing and shows no error.
                return@launch
            }
            val coursesResult = async { loadCourses(token) }
            val rankingResult = async { loadRanking(token) }
            val notificationsResult = async { loadNotifications(token) }
            // Failed requests keep the values already shown
            val courses = coursesResult.await().getOrElse { _teacherState.value.courses }
            val ranking = rankingResult.await().getOrElse { _teacherState.value.ranking }
            val notifications = notificationsResult.await().getOrElse { _teacherState.value.notifications }
            // This refresh never touches loading and always clears error, even when all three
            // requests failed and only old values remain.
            _teacherState.value = _teacherState.value.copy(
                courses = courses,
                ranking = ranking,
                notifications = notifications,
                error = null
            )
        }
    }

}
