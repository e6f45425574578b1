package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Admin actions: each fetches the access token, calls the API and reloads the
// admin workspace on success.
class OperationsViewModel(
    dependencies: OperationsViewModelDependencies
) : ViewModel() {

    private val authRepository = dependencies.authRepository
    private val apiClient = dependencies.apiClient

    /**
     * Every update copies the current value, so fields a step does not name carry over. For
     * example, an error write keeps the last actionMessage.
     */
    private val _adminState = MutableStateFlow(AdminWorkspaceUiState())

    fun transitionRankSeason(
        seasonId: String,
        action: String,
        reason: String,
        confirmation: String = ""
    ) {
        viewModelScope.launch {
            // This method checks the token before setting isLoading, so a blank token writes only
            // the error, and isLoading and any earlier actionMessage keep their values.
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    errorMessage = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            _adminState.value = _adminState.value.copy(
                isLoading = true,
                errorMessage = null,
                actionMessage = null
            )
            apiClient.transitionAdminRankSeason(token, seasonId, action, reason, confirmation)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        actionMessage = message
                    )
                    // The success message is written before the reload starts.
                    loadAdminWorkspace()
                }
                .onFailure { throwable ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        errorMessage = throwable.message ?: "赛季操作失败"
                    )
                }
        }
    }

    fun handleForumReport(reportId: String, status: String, note: String = "") {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(
                isLoading = true,
                errorMessage = null,
                actionMessage = null
            )

            // isLoading was already set above, so the blank-token branch has to clear it again.
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    errorMessage = "登录状态已失效，请重新登录"
                )
                return@launch
            }

            apiClient.handleAdminForumReport(
                authToken = token,
                reportId = reportId,
                status = status,
                actionNote = note
            ).onSuccess {
                // Unlike the failure branch, this success branch does not set isLoading back to
                // false, so it keeps the true value set at the start of this method.
                _adminState.value = _adminState.value.copy(
                    actionMessage = "举报处理已完成"
                )
                loadAdminWorkspace()
            }.onFailure { throwable ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    errorMessage = throwable.message ?: "举报处理失败"
                )
            }
        }
    }

    fun moderateForumPost(postId: String, action: String, reason: String = "") {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(
                isLoading = true,
                errorMessage = null,
                actionMessage = null
            )

            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    errorMessage = "登录状态已失效，请重新登录"
                )
                return@launch
            }

            // The chosen action is sent as the API's status field.
            apiClient.moderateAdminForumPost(
                authToken = token,
                postId = postId,
                status = action,
                reason = reason
            ).onSuccess {
                // As with report handling, success leaves isLoading as set at the start; only the
                // failure branch clears it here.
                _adminState.value = _adminState.value.copy(
                    actionMessage = "帖子管理操作已完成"
                )
                loadAdminWorkspace()
            }.onFailure { throwable ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    errorMessage = throwable.message ?: "帖子管理失败"
                )
            }
        }
    }

    fun moderateForumComment(commentId: String, action: String, reason: String = "") {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(
                isLoading = true,
                errorMessage = null,
                actionMessage = null
            )

            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    errorMessage = "登录状态已失效，请重新登录"
                )
                return@launch
            }

            // The chosen action is sent as the API's status field.
            apiClient.moderateAdminForumComment(
                authToken = token,
                commentId = commentId,
                status = action,
                reason = reason
            ).onSuccess {
                // Success leaves isLoading as set at the start; only the failure branch clears it
                // here.
                _adminState.value = _adminState.value.copy(
                    actionMessage = "评论管理操作已完成"
                )
                loadAdminWorkspace()
            }.onFailure { throwable ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    errorMessage = throwable.message ?: "评论管理失败"
                )
            }
        }
    }

}
