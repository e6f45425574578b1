package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.remote.RemoteStudentExtendedProfile
import com.ralvero.app.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StudentViewModel(
    private val authRepository: AuthRepository,
    private val apiClient: QcmApiClient
) : ViewModel() {

    private val _state = MutableStateFlow(StudentUiState())

    fun loadMemberProfile(userId: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // A blank token ends the call before any request, leaving the current state unchanged
            // apart from the message.
            if (token.isBlank()) {
                _state.value = _state.value.copy(globalMessage = "登录状态已失效，请重新登录")
                return@launch
            }

            apiClient.getMemberProfile(token, userId)
                .onSuccess { profile ->
                    _state.value = _state.value.copy(
                        selectedMemberProfile = profile
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(globalMessage = throwable.message ?: "资料加载失败")
                }
        }
    }

    fun clearSelectedMemberProfile() {
        // Does not cancel a pending loadMemberProfile, whose later success sets the profile again.
        _state.value = _state.value.copy(selectedMemberProfile = null)
    }

    fun selectPetAvatar(petId: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // A blank petId is refused here with the same message as a missing token, so no
            // request is sent with an empty id.
            if (token.isBlank() || petId.isBlank()) {
                _state.value = _state.value.copy(petAvatarError = "登录状态已失效，请重新登录")
                return@launch
            }

            apiClient.selectPetAvatar(token, petId)
                .onSuccess { status ->
                    _state.value = _state.value.copy(
                        // Only the chosen avatar stays marked as selected
                        petAvatars = _state.value.petAvatars.map {
                            // Recomputed from the local list rather than reloaded, so an empty
                            // list stays empty and an id not in the list leaves every avatar
                            // unselected.
                            it.copy(selected = it.petId == petId)
                        },
                        globalMessage = status
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        petAvatarError = throwable.message ?: "头像切换失败"
                    )
                }
        }
    }

    fun saveExtendedProfile(profile: RemoteStudentExtendedProfile) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(profileSavedMessage = "登录状态已失效，请重新登录")
                return@launch
            }

            apiClient.saveStudentExtendedProfile(token, profile)
                .onSuccess { status ->
                    _state.value = _state.value.copy(
                        extendedProfile = profile,
                        profileSavedMessage = status
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(profileSavedMessage = throwable.message ?: "成长档案保存失败")
                }
        }
    }

}
