package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StudentViewModel : ViewModel() {
    private val apiClient = QcmApiClient
    private val _state: MutableStateFlow<StudentUiState>
    private val authRepository: AuthRepository

    /** 开通/关闭外观参赛，并重新拉取榜单刷新 UI。 */
    fun setAppearanceParticipation(enabled: Boolean) {
        // A second appearance action is dropped while one is in flight. busy is only set after the
        // token is read inside the coroutine.
        if (_state.value.appearanceBusy) return
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // With no token the call ends silently, leaving busy and error as they were.
            if (token.isBlank()) return@launch
            _state.value = _state.value.copy(appearanceBusy = true, appearanceError = null)
            apiClient.setAppearanceParticipation(token, enabled)
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        appearanceBusy = false,
                        appearanceError = error.message ?: "参赛状态更新失败",
                    )
                }
                .onSuccess { message ->
                    val refreshed = apiClient.getAppearanceRanking(token).getOrNull()
                    // On success the server message goes into appearanceError. busy stays true
                    // until the ranking reload finishes. If that reload fails, the previous
                    // ranking is kept.
                    _state.value = _state.value.copy(
                        appearanceBusy = false,
                        appearanceError = message,
                        appearanceRanking = refreshed ?: _state.value.appearanceRanking,
                    )
                }
        }
    }

    /** 提交投票，并重新拉取榜单刷新 UI。 */
    fun voteAppearance(entryId: String) {
        if (_state.value.appearanceBusy) return
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) return@launch
            _state.value = _state.value.copy(appearanceBusy = true, appearanceError = null)
            apiClient.voteAppearance(token, entryId)
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        appearanceBusy = false,
                        appearanceError = error.message ?: "投票失败",
                    )
                }
                .onSuccess { message ->
                    val refreshed = apiClient.getAppearanceRanking(token).getOrNull()
                    // Same rules as the participation update: the message lands in appearanceError
                    // and a failed reload keeps the old ranking.
                    _state.value = _state.value.copy(
                        appearanceBusy = false,
                        appearanceError = message,
                        appearanceRanking = refreshed ?: _state.value.appearanceRanking,
                    )
                }
        }
    }

    /**
     * 拉取通知、每日任务、宠物、钱包、外形列表。
     * 请求失败的项保留当前值。
     */
    fun refreshRealtime() {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) return@launch
            // The five requests run one after another. Each one that fails falls back to the value
            // held in state at that moment.
            val data = apiClient.listNotifications(token).getOrNull() ?: _state.value.remoteNotifications
            val tasks = apiClient.listDailyTasks(token).getOrNull() ?: _state.value.dailyTasks
            val petProfile = apiClient.getActivePet(token).getOrNull() ?: _state.value.remotePet
            val wallet = apiClient.getWallet(token).getOrNull() ?: _state.value.remoteWallet
            val petAvatars = apiClient.listPetAvatars(token).getOrNull() ?: _state.value.petAvatars
            // All five fields are published in one copy, so observers never see a partly updated
            // set. profileEditError is cleared even if every request failed.
            _state.value = _state.value.copy(
                remoteNotifications = data,
                dailyTasks = tasks,
                remotePet = petProfile,
                remoteWallet = wallet,
                petAvatars = petAvatars,
                profileEditError = null,
            )
        }
    }
}
