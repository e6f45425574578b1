package com.ralvero.app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Each update copies the whole current state, so fields a step does not name keep their last
 * values.
 */
class OperationsViewModel(application: Application) : ViewModel() {
    private val apiClient = QcmApiClient()
    private val authRepository = AuthRepository(application)
    private val _adminState = MutableStateFlow(AdminWorkspaceUiState())

    fun searchAdminUsers(query: String, role: String = "") {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            // Clearing the error and notice first keeps a message from an earlier action from
            // showing beside this search's result.
            _adminState.value = _adminState.value.copy(
                isLoading = true,
                error = null,
                notice = null,
            )
            // Only the query is trimmed; the role is passed as given, and the default empty role
            // is sent as is.
            apiClient.listAdminUsers(token, query = query.trim(), role = role).fold(
                onSuccess = { users ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        adminUsers = users,
                        notice = if (users.isEmpty()) "未找到匹配的成员" else "找到 ${users.size} 位成员",
                    )
                },
                onFailure = { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "成员搜索失败",
                    )
                },
            )
        }
    }

    fun reviewUser(userId: String, action: String, reason: String = "") {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, notice = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                // Loading was switched on before the token check, so this early exit must switch
                // it off again or the spinner would stay on.
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录",
                )
                return@launch
            }
            apiClient.reviewAdminUser(token, userId, action, reason).fold(
                onSuccess = {
                    // Loading flag is left as is; the workspace reload below takes it over.
                    _adminState.value = _adminState.value.copy(
                        notice = "审核操作已完成",
                    )
                    loadAdminWorkspace()
                },
                onFailure = { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "审核操作失败",
                    )
                },
            )
        }
    }

    fun searchTemporaryAdminCandidates(query: String) {
        viewModelScope.launch {
            // A blank token ends the search silently: no error is shown and the current candidates
            // and grants stay as they are.
            val token = authRepository.getAccessToken().ifBlank { return@launch }
            // Candidates and grants are both replaced from one response. The loading flag is never
            // touched here, and a failure keeps the old lists and notice.
            apiClient.getTemporaryAdminWorkspace(token, query = query.trim()).fold(
                onSuccess = { workspace ->
                    _adminState.value = _adminState.value.copy(
                        temporaryAdminCandidates = workspace.candidates,
                        temporaryAdminGrants = workspace.grants,
                        error = null,
                        notice = if (workspace.candidates.isEmpty()) "未找到可授权成员" else "请选择成员",
                    )
                },
                onFailure = { error ->
                    _adminState.value = _adminState.value.copy(error = error.message ?: "成员搜索失败")
                },
            )
        }
    }

    fun createTemporaryAdmin(
        targetUserId: String,
        grantedRole: String,
        label: String,
        durationHours: Int,
        permissionScopes: List<String>,
    ) {
        viewModelScope.launch {
            // The token is checked before loading is switched on, so a silent exit on a blank
            // token cannot leave the spinner stuck.
            val token = authRepository.getAccessToken().ifBlank { return@launch }
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, notice = null)
            apiClient.createTemporaryAdminGrant(
                token,
                targetUserId,
                grantedRole,
                label,
                durationHours,
                permissionScopes,
            ).fold(
                onSuccess = { notice ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        notice = notice,
                    )
                    loadAdminWorkspace()
                },
                onFailure = { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "授权失败",
                    )
                },
            )
        }
    }
}
