package com.ralvero.app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.remote.RemoteCompetitionExperience
import com.ralvero.app.data.remote.RemoteNotification
import com.ralvero.app.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Each action runs as a coroutine in viewModelScope and reports its outcome by replacing _state
 * with an updated copy.
 */
class StudentViewModel(application: Application) : ViewModel() {
    private val authRepository = AuthRepository(application)
    private val apiClient = QcmApiClient(application.applicationContext)
    private val _state = MutableStateFlow(StudentUiState())

    fun saveCompetition(item: RemoteCompetitionExperience, submit: Boolean) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // Without a token the save is dropped silently and no error is shown.
            if (token.isBlank()) return@launch
            apiClient.saveCompetitionExperience(token, item, submit)
                .onFailure { e ->
                    _state.value = _state.value.copy(error = e.message ?: "竞赛记录保存失败")
                }
                .onSuccess { id ->
                    // Reload the list; keep the current one if reloading fails.
                    val list = apiClient.listCompetitionExperiences(token)
                        .getOrElse { _state.value.competitions }
                    // The draft id returned by the save replaces the stored one, and a successful
                    // save clears any earlier error.
                    _state.value = _state.value.copy(competitions = list, competitionDraftId = id, error = null)
                }
        }
    }

    fun deleteCompetition(id: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // On success the item is removed locally instead of reloading the list, and the draft
            // id comes from the delete response.
            apiClient.deleteCompetitionExperience(token, id)
                .onSuccess { draftId ->
                    _state.value = _state.value.copy(
                        competitions = _state.value.competitions.filterNot { it.id == id },
                        competitionDraftId = draftId
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(error = e.message ?: "竞赛记录删除失败")
                }
        }
    }

    fun markNotificationRead(notificationId: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank() || notificationId.isBlank()) return@launch
            apiClient.markNotificationRead(token, notificationId)
                .onSuccess {
                    _state.value = _state.value.copy(
                        remoteNotifications = _state.value.remoteNotifications.map { item ->
                            if (item.id == notificationId && item.readAt == null) {
                                item.copy(status = "READ")
                            } else {
                                item
                            }
                        }
                    )
                }
        }
    }

    fun searchMembers(query: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            val normalized = query.trim()
            // Length is checked after trimming, and before the token, so " a " fails as "a" even
            // when logged out.
            if (normalized.length < 2) {
                _state.value = _state.value.copy(memberSearchError = "请输入至少2个字符")
                return@launch
            }
            if (token.isBlank()) {
                _state.value = _state.value.copy(memberSearchError = "登录状态已失效，请重新登录")
                return@launch
            }
            // A successful search clears the selected member, and the error field carries the
            // result count.
            apiClient.searchMembers(token, normalized)
                .onSuccess { results ->
                    _state.value = _state.value.copy(
                        memberSearchResults = results,
                        selectedMember = null,
                        memberSearchError = if (results.isEmpty()) "没有找到成员" else "找到 ${results.size} 位成员"
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(memberSearchError = e.message ?: "搜索失败")
                }
        }
    }

}
