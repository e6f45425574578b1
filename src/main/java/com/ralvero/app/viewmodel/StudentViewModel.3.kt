package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StudentViewModel(
    private val authRepository: AuthRepository,
    private val apiClient: QcmApiClient
) : ViewModel() {

    private val _state = MutableStateFlow(StudentUiState())

    fun completeDailyTask(taskType: String, userId: Long) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(
                    dailyTaskMessage = "登录状态已失效，请重新登录",
                    dailyTaskNotice = null
                )
                return@launch
            }
            // Clears the previous message and notice before the request so stale text does not
            // stay on screen during it.
            _state.value = _state.value.copy(dailyTaskMessage = null, dailyTaskNotice = null)
            apiClient.completeDailyTask(token, taskType)
                .onSuccess {
                    _state.value = _state.value.copy(dailyTaskMessage = it)
                    // Reloads data for userId only after the task succeeds; a failure keeps the
                    // current data.
                    loadData(userId)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        dailyTaskMessage = error.message ?: "任务完成失败"
                    )
                }
        }
    }

    fun submitEvaluation(
        courseId: String,
        scores: Map<String, Int>,
        suggestion: String?,
        userId: Long
    ) {
        // Drops the call while an earlier submission is still marked busy; the flag is raised only
        // after the token check inside the coroutine.
        if (_state.value.evaluationBusy) {
            return
        }
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // A blank token ends here without raising evaluationBusy, so a later attempt is not
            // blocked.
            if (token.isBlank()) {
                _state.value = _state.value.copy(evaluationMessage = "登录状态已失效，请重新登录")
                return@launch
            }

            _state.value = _state.value.copy(
                evaluationBusy = true,
                evaluationMessage = null
            )

            // Sends the evaluation template held in the current state along with the scores.
            apiClient.submitStudentEvaluation(
                token,
                courseId,
                scores,
                suggestion,
                _state.value.evaluationTemplate
            ).onSuccess { message ->
                _state.value = _state.value.copy(
                    evaluationBusy = false,
                    evaluationMessage = message
                )
                loadData(userId)
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    evaluationBusy = false,
                    evaluationMessage = error.message ?: "评教提交失败"
                )
            }
        }
    }

    fun loadStudentRanking(scope: String, metric: String) {
        if (_state.value.rankingBusy) return

        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(rankingError = "登录状态已失效，请重新登录")
                return@launch
            }

            _state.value = _state.value.copy(
                rankingBusy = true,
                rankingError = null
            )

            apiClient.getStudentRanking(
                token,
                scope,
                metric
            ).onSuccess { snapshot ->
                _state.value = _state.value.copy(
                    rankingBusy = false,
                    rankingSnapshot = snapshot,
                    ranking = snapshot.entries
                )
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    rankingBusy = false,
                    rankingError = error.message ?: "排行榜加载失败，请稍后重试"
                )
            }
        }
    }
}
