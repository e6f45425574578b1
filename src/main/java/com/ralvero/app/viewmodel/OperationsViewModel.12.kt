package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.repository.AuthRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The default arguments build their own repository and client; a caller can pass replacements
 * instead.
 */
class OperationsViewModel(
    private val authRepository: AuthRepository = AuthRepository(),
    private val apiClient: QcmApiClient = QcmApiClient()
) : ViewModel() {
    fun grantRarePet(userId: String, speciesId: String) {
        viewModelScope.launch {
            // Clear the previous notice and error first, so an old result never shows while this
            // request is loading.
            _adminState.value = _adminState.value.copy(isLoading = true, errorMessage = null, notice = null)
            val token = authRepository.getAccessToken()
            // With no token, skip the network call and end loading with an error saying the login
            // session has expired.
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    errorMessage = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            apiClient.grantRarePet(token, userId = userId, speciesId = speciesId)
                .onSuccess { notice ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        notice = notice
                    )
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "稀有宠物发放失败"
                    )
                }
        }
    }

    fun revokeRarePet(userId: String, speciesId: String) {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(isLoading = true, errorMessage = null, notice = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    errorMessage = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            // Revoking goes through the grant endpoint with the "REVOKE" action.
            apiClient.grantRarePet(token, userId = userId, speciesId = speciesId, action = "REVOKE")
                .onSuccess { notice ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        notice = notice
                    )
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "稀有宠物收回失败"
                    )
                }
        }
    }

    fun adjustWallet(userId: String, action: String, amount: Int, reason: String) {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(isLoading = true, errorMessage = null, notice = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    errorMessage = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            // Only the reason is trimmed; action and amount are sent as given, and any range
            // checks happen on the server.
            apiClient.adjustAdminWallet(
                token,
                userId = userId,
                action = action,
                amount = amount,
                reason = reason.trim()
            ).onSuccess { notice ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    notice = notice
                )
            }.onFailure { error ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    errorMessage = error.message ?: "长理币调整失败"
                )
            }
        }
    }

    /**
     * All three operations write this one state, so whichever call finishes last sets the notice
     * or error shown, and its isLoading=false ends loading for any call still running.
     */
    private val _adminState = MutableStateFlow(AdminWorkspaceUiState())

}
