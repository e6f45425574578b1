package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Runs admin write operations and records their progress and outcome in _adminState. Every update
 * copies the current state, so fields not named in the copy are kept.
 */
class OperationsViewModel(
    private val authRepository: AuthRepository,
    private val apiClient: QcmApiClient,
) : ViewModel() {
    private val _adminState = MutableStateFlow(AdminWorkspaceUiState())

    fun importOrganizations(
        organizations: List<JSONObject>,
    ) {
        // Each call starts its own coroutine in viewModelScope, so it is cancelled when the
        // ViewModel is cleared.
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // A blank token stops the operation before any request is made. Only errorMessage is
            // set here, so isLoading and any earlier feedbackMessage stay as they were.
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(errorMessage = "登录状态已失效，请重新登录")
                return@launch
            }
            // Both messages are cleared together with setting isLoading, so the UI never shows an
            // old result alongside a new request in flight.
            _adminState.value = _adminState.value.copy(isLoading = true, errorMessage = null, feedbackMessage = null)
            apiClient.importOrganizations(token, organizations)
                .onSuccess { importedCount ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        feedbackMessage = "已批量导入 $importedCount 个组织",
                    )
                    // loadAdminWorkspace is called only on success, after the feedback message is
                    // written. On failure nothing is reloaded.
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "组织批量导入失败",
                    )
                }
        }
    }

    fun createEvaluationPeriod(
        periodKey: String,
        startsAt: String,
        deadlineAt: String,
    ) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(errorMessage = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(isLoading = true, errorMessage = null, feedbackMessage = null)
            apiClient.createAdminEvaluationPeriod(token, periodKey, startsAt, deadlineAt)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        feedbackMessage = message,
                    )
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "评教周期创建失败",
                    )
                }
        }
    }

    /**
     * reason defaults to an empty string and is passed on unchanged when omitted.
     */
    fun transitionEvaluationPeriod(
        periodId: String,
        action: String,
        reason: String = "",
    ) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(errorMessage = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(isLoading = true, errorMessage = null, feedbackMessage = null)
            apiClient.transitionAdminEvaluationPeriod(token, periodId, action, reason)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        feedbackMessage = message,
                    )
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "评教周期操作失败",
                    )
                }
        }
    }

    fun createRankSeason(
        name: String,
        semesterCode: String,
        placementStartsAt: String,
        activeStartsAt: String,
        lockingStartsAt: String,
        settlementStartsAt: String,
        publicReviewEndsAt: String,
    ) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(errorMessage = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(isLoading = true, errorMessage = null, feedbackMessage = null)
            // Named arguments are used because the six String values after the token are easy to
            // pass in the wrong order by position.
            apiClient.createAdminRankSeason(
                token = token,
                name = name,
                semesterCode = semesterCode,
                placementStartsAt = placementStartsAt,
                activeStartsAt = activeStartsAt,
                lockingStartsAt = lockingStartsAt,
                settlementStartsAt = settlementStartsAt,
                publicReviewEndsAt = publicReviewEndsAt,
            ).onSuccess { message ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    feedbackMessage = message,
                )
                loadAdminWorkspace()
            }.onFailure { error ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    errorMessage = error.message ?: "赛季创建失败",
                )
            }
        }
    }
}
