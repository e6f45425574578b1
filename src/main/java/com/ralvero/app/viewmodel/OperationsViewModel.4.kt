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

    private val _adminState = MutableStateFlow(AdminWorkspaceUiState())

    fun assignStaffClasses(
        staffUserId: String,
        classIds: List<String>,
        assignmentType: String = "TEACHER",
    ) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // A blank token stops before any request. Only error is set here, so isLoading and any
            // earlier message keep their values.
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            // Earlier error and message are cleared before the call, so a success or failure shown
            // afterwards always belongs to this request.
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            apiClient.assignStaffClasses(token, staffUserId, classIds, assignmentType)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(isLoading = false, message = message)
                    // The reload runs only after a successful change, so the workspace reflects
                    // the new class grants. The server's message is set before the reload starts.
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "班级授权失败",
                    )
                }
        }
    }

    fun revokeStaffClasses(
        staffUserId: String,
        classIds: List<String>,
        assignmentType: String = "TEACHER",
        revokeAll: Boolean = false,
    ) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            // revokeAll is passed to the API together with classIds; this method does not clear
            // the list when revokeAll is true.
            apiClient.revokeStaffClasses(token, staffUserId, classIds, assignmentType, revokeAll)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(isLoading = false, message = message)
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "班级授权撤销失败",
                    )
                }
        }
    }

    fun assignCounselor(counselorId: String, scopeType: String, scopeId: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            apiClient.assignCounselor(
                token = token,
                counselorId = counselorId,
                scopeType = scopeType,
                scopeId = scopeId,
            ).onSuccess {
                // Loading flag is left as is; the workspace reload takes over from here.
                _adminState.value = _adminState.value.copy(
                    message = "辅导员管理范围已更新",
                )
                loadAdminWorkspace()
            }.onFailure { error ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = error.message ?: "辅导员范围分配失败",
                )
            }
        }
    }

    fun setCounselorEnabled(counselorId: String, enabled: Boolean) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            apiClient.setCounselorStatus(token, counselorId, enabled)
                .onSuccess {
                    // isLoading stays true after this copy, as in assignCounselor; the workspace
                    // reload below is left to end it. The disable message notes that active
                    // assignments end too.
                    _adminState.value = _adminState.value.copy(
                        message = if (enabled) "辅导员已启用" else "辅导员已停用并结束有效分配",
                    )
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "辅导员状态更新失败",
                    )
                }
        }
    }
}
