package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OperationsViewModel(
    private val authRepository: AuthRepository,
    private val apiClient: QcmApiClient
) : ViewModel() {

    /**
     * Every action writes into this one state, so when calls overlap, whichever finishes last sets
     * isLoading and the messages.
     */
    private val _adminState = MutableStateFlow(AdminWorkspaceUiState())

    fun revealAnonymousAuthor(reportId: String) {
        viewModelScope.launch {
            // Clearing both messages first means only this call's outcome is shown.
            _adminState.value = _adminState.value.copy(isLoading = true, resultMessage = null, errorMessage = null)
            val accessToken = authRepository.getAccessToken()
            // A blank token stops before any network call and surfaces a re-login message instead.
            if (accessToken.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    errorMessage = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            apiClient.revealAdminAnonymousAuthor(accessToken, reportId)
                .onSuccess { payload ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        resultMessage = "匿名作者：${payload.displayName} · ${payload.role}（已写入审计）"
                    )
                }
                .onFailure { throwable ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        errorMessage = throwable.message ?: "匿名作者追溯失败"
                    )
                }
        }
    }

    fun publishNotification(
        title: String,
        content: String,
        notificationType: String,
        audience: String,
        highlightText: String = "",
        backgroundColor: String = "#FFFFFF",
        accentColor: String = "#111111",
        imageUrls: List<String> = emptyList(),
        durationHours: Int = 24,
        targetType: String = "ALL_STUDENTS",
        targetValues: List<String> = emptyList(),
        priority: String = "NORMAL",
        pinned: Boolean = false,
        forceRead: Boolean = false
    ) {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(isLoading = true, resultMessage = null, errorMessage = null)
            val accessToken = authRepository.getAccessToken()
            if (accessToken.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    errorMessage = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            apiClient.publishAdminNotification(
                token = accessToken,
                title = title.trim(),
                content = content.trim(),
                notificationType = notificationType,
                audience = audience,
                highlightText = highlightText.trim(),
                backgroundColor = backgroundColor,
                accentColor = accentColor,
                imageUrls = imageUrls,
                durationHours = durationHours,
                targetType = targetType,
                targetValues = targetValues,
                priority = priority,
                pinned = pinned,
                forceRead = forceRead
            )
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        resultMessage = message
                    )
                    // Reload after a successful publish so the workspace shows the new
                    // notification.
                    loadAdminWorkspace()
                }
                .onFailure { throwable ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        errorMessage = throwable.message ?: "公告发布失败"
                    )
                }
        }
    }

    fun updateAnnouncement(
        announcementId: String,
        action: String,
        durationHours: Int = 24
    ) {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(isLoading = true, resultMessage = null, errorMessage = null)
            val accessToken = authRepository.getAccessToken()
            if (accessToken.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    errorMessage = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            apiClient.updateAdminAnnouncement(
                token = accessToken,
                announcementId = announcementId,
                action = action,
                durationHours = durationHours
            )
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        resultMessage = message
                    )
                    // Reload after the change so the announcement list reflects the new status.
                    loadAdminWorkspace()
                }
                .onFailure { throwable ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        errorMessage = throwable.message ?: "公告操作失败"
                    )
                }
        }
    }

    /**
     * Each call starts its own coroutine and earlier searches are not cancelled, so responses can
     * land in any order.
     */
    fun searchPetGrantTargets(query: String) {
        viewModelScope.launch {
            petGrantTargetSearch(query)
        }
    }

    // Looks up the students a pet grant can be sent to and resets the grant form.
    private suspend fun petGrantTargetSearch(query: String) {
        val accessToken = authRepository.getAccessToken()
        // A blank token ends the search silently, with no error message, unlike the other actions.
        if (accessToken.isBlank()) return
        // This guard also keeps an empty query away from the digit check below, since all() is
        // true on an empty string.
        if (query.isBlank()) {
            _adminState.value = _adminState.value.copy(
                petGrantSearchResults = emptyList(),
                petGrantSelectedUser = null,
                resultMessage = null
            )
            return
        }
        // The grant form is cleared before the request, but the results and selected user are only
        // replaced on success.
        _adminState.value = _adminState.value.copy(
            petGrantSearchLoading = true,
            petGrantSelectedInventoryKey = "",
            adminPetGrantQuantities = emptyMap(),
            adminPetGrantReason = "",
            resultMessage = null
        )
        // A query made only of digits that matches more than one student reports the match count.
        // This tells the admin that several students share that number.
        apiClient.searchPetGrantTargets(accessToken, query)
            .onSuccess { results ->
                _adminState.value = _adminState.value.copy(
                    petGrantSearchLoading = false,
                    petGrantSearchResults = results,
                    petGrantSelectedUser = null,
                    petGrantSelectedInventoryKey = "",
                    adminPetGrantQuantities = emptyMap(),
                    adminPetGrantActiveTypeCode = "",
                    adminPetGrantReason = "",
                    adminPetInventoryItems = emptyList(),
                    adminPetGrantLedgerItems = null,
                    resultMessage = if (query.all { character -> character in '0'..'9' } && results.size > 1) {
                        "相同学号共${results.size}人"
                    } else {
                        null
                    }
                )
            }
            .onFailure {
                // On failure the previous results and selection stay visible. Only the loading
                // flag and the message change.
                _adminState.value = _adminState.value.copy(
                    petGrantSearchLoading = false,
                    resultMessage = it.message ?: "搜索狐狸失败"
                )
            }
    }
}
