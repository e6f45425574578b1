package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class OperationsViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val apiClient = QcmApiClient()
    /**
     * Every update copies the current state, so fields an action does not touch keep their values.
     */
    private val _adminState = MutableStateFlow(AdminWorkspaceUiState())

    fun createOrganization(draft: JSONObject) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // A blank token stops the action before isSubmitting is set, so no request is sent and
            // the earlier submitMessage stays visible beside the new error.
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(errorMessage = "登录状态已失效，请重新登录")
                return@launch
            }

            // Clearing both messages first means the UI only ever shows the outcome of this
            // request, not one left over from an earlier action.
            _adminState.value = _adminState.value.copy(isSubmitting = true, errorMessage = null, submitMessage = null)
            apiClient.createOrganization(token, draft)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(isSubmitting = false, submitMessage = message)
                    // The workspace is reloaded only after success; on failure the shown data is
                    // left as it was.
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(isSubmitting = false, errorMessage = error.message ?: "组织创建失败")
                }
        }
    }

    fun updateOrganizationName(type: String, id: String, name: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(errorMessage = "登录状态已失效，请重新登录")
                return@launch
            }

            _adminState.value = _adminState.value.copy(isSubmitting = true, errorMessage = null, submitMessage = null)
            apiClient.updateOrganization(token, type, id, name)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(isSubmitting = false, submitMessage = message)
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(isSubmitting = false, errorMessage = error.message ?: "组织名称更新失败")
                }
        }
    }

    fun deleteOrganization(type: String, id: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(errorMessage = "登录状态已失效，请重新登录")
                return@launch
            }

            _adminState.value = _adminState.value.copy(isSubmitting = true, errorMessage = null, submitMessage = null)
            apiClient.deleteOrganization(token, type, id)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(isSubmitting = false, submitMessage = message)
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(isSubmitting = false, errorMessage = error.message ?: "组织停用失败")
                }
        }
    }

    /**
     * role defaults to an empty string and is passed to the client unchanged, so an action that
     * needs no role can omit it.
     */
    fun changePermanentAdminRole(userId: String, action: String, role: String = "") {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(errorMessage = "登录状态已失效，请重新登录")
                return@launch
            }

            _adminState.value = _adminState.value.copy(isSubmitting = true, errorMessage = null, submitMessage = null)
            apiClient.updateAdminUserRole(token, userId, action, role)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(isSubmitting = false, submitMessage = message)
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(isSubmitting = false, errorMessage = error.message ?: "管理员权限调整失败")
                }
        }
    }

}
