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
  private val apiClient: QcmApiClient,
) : ViewModel() {
  private val _adminState = MutableStateFlow(AdminWorkspaceUiState())

  /**
   * Leaves isLoading and any earlier operationMessage untouched while the request runs.
   */
  fun revokeTemporaryAdmin(grantId: String) {
    viewModelScope.launch {
      val token = authRepository.getAccessToken()
      // A blank token ends the action without any state change or message.
      if (token.isBlank()) return@launch
      // The workspace is reloaded only on success. A failure keeps the current data and shows the
      // fallback text if the exception has no message.
      apiClient.revokeTemporaryAdminGrant(token, grantId).fold(
        onSuccess = { message ->
          _adminState.value = _adminState.value.copy(operationMessage = message, operationError = null)
          loadAdminWorkspace()
        },
        onFailure = {
          _adminState.value = _adminState.value.copy(operationError = it.message ?: "收回失败")
        },
      )
    }
  }

  fun changeTemporaryAdminStatus(grantId: String, action: String) {
    viewModelScope.launch {
      val token = authRepository.getAccessToken()
      if (token.isBlank()) return@launch
      // Clears the previous outcome so an old message or error is not shown during this request.
      _adminState.value = _adminState.value.copy(isLoading = true, operationMessage = null, operationError = null)
      apiClient.changeTemporaryAdminGrant(token, grantId, action).fold(
        onSuccess = { message ->
          _adminState.value = _adminState.value.copy(isLoading = false, operationMessage = message)
          loadAdminWorkspace()
        },
        onFailure = {
          _adminState.value = _adminState.value.copy(
            isLoading = false,
            operationError = it.message ?: "状态更新失败",
          )
        },
      )
    }
  }

  fun deleteTemporaryAdmin(grantId: String) {
    viewModelScope.launch {
      val token = authRepository.getAccessToken()
      if (token.isBlank()) return@launch
      _adminState.value = _adminState.value.copy(isLoading = true, operationMessage = null, operationError = null)
      apiClient.deleteTemporaryAdminGrant(token, grantId).fold(
        onSuccess = { message ->
          _adminState.value = _adminState.value.copy(isLoading = false, operationMessage = message)
          loadAdminWorkspace()
        },
        onFailure = {
          _adminState.value = _adminState.value.copy(
            isLoading = false,
            operationError = it.message ?: "删除失败",
          )
        },
      )
    }
  }


  /**
   * Unlike the grant actions, this sets isLoading before reading the token, so a blank token must
   * clear isLoading and report an error rather than return silently.
   */
  fun createAdminUsers(users: List<JSONObject>) {
    viewModelScope.launch {
      _adminState.value = _adminState.value.copy(isLoading = true, operationMessage = null, operationError = null)
      val token = authRepository.getAccessToken()
      if (token.isBlank()) {
        _adminState.value = _adminState.value.copy(isLoading = false, operationError = "登录状态已失效，请重新登录")
        return@launch
      }
      // Example: createdCount 2, failedCount 1, successes "a","b", failure "x" gives "批量结果：成功 2，失败
      // 1\n成功：a, b\n失败：x". Empty lists add nothing.
      apiClient.createAdminUsers(token, users).fold(
        onSuccess = { result ->
          val successText = result.successfulTargets.takeIf { it.isNotEmpty() }?.joinToString(prefix = "\n成功：").orEmpty()
          val failureText = result.failedTargets.takeIf { it.isNotEmpty() }?.joinToString(prefix = "\n失败：", separator = "\n").orEmpty()
          _adminState.value = _adminState.value.copy(
            isLoading = false,
            operationMessage = "批量结果：成功 ${result.createdCount}，失败 ${result.failedCount}$successText$failureText",
          )
          loadAdminWorkspace()
        },
        onFailure = {
          _adminState.value = _adminState.value.copy(isLoading = false, operationError = it.message ?: "用户创建失败")
        },
      )
    }
  }

}
