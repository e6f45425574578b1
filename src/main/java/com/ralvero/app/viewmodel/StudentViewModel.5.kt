package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.local.dao.PetDao
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.remote.RemotePositionExperience
import com.ralvero.app.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// The pet interaction, pet nickname, and position record members of the
// StudentViewModel class. Members used here but declared elsewhere in the class:
//   fun loadData(userId: Long)
//   fun saveCompetition(item: RemoteCompetitionExperience, submit: Boolean)
class StudentViewModel(
    private val authRepository: AuthRepository,
    private val apiClient: QcmApiClient,
    private val petDao: PetDao,
) : ViewModel() {
    private val _state = MutableStateFlow(StudentUiState())

    fun interactWithPet(actionType: String) {
        if (_state.value.petInteractionBusy) return
        viewModelScope.launch {
            // 校验 token 有效性
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(interactionMessage = "登录状态已失效")
                return@launch
            }
            // The busy flag is raised only after the token check, so a blank token shows the
            // message without ever marking the pet as busy.
            _state.value = _state.value.copy(petInteractionBusy = true, interactionMessage = null)
            // Every branch below resets petInteractionBusy to false; if the refresh fails after a
            // successful action, the old remotePet stays and the action's message is still shown.
            apiClient.interactWithPet(token, actionType).fold(
                onSuccess = { message ->
                    apiClient.getActivePet(token).fold(
                        onSuccess = { pet ->
                            _state.value = _state.value.copy(
                                petInteractionBusy = false,
                                remotePet = pet,
                                interactionMessage = message,
                            )
                        },
                        onFailure = {
                            // 服务器已操作成功但刷新失败，保留本地 remotePet 数据
                            _state.value = _state.value.copy(
                                petInteractionBusy = false,
                                interactionMessage = message,
                            )
                        },
                    )
                },
                onFailure = { err ->
                    _state.value = _state.value.copy(
                        petInteractionBusy = false,
                        interactionMessage = err.message ?: "互动失败，请稍后再试",
                    )
                },
            )
        }
    }

    fun updatePetNickname(userId: Long, newName: String) {
        viewModelScope.launch {
            petDao.updateNickname(userId, newName)
            // The reload runs after the DAO write, so the state reflects the new nickname.
            loadData(userId)
        }
    }

    fun savePosition(item: RemotePositionExperience, submit: Boolean = false) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) return@launch
            // On failure the fold returns from the whole coroutine, so the list refresh and
            // profile update below never run and only the error is set.
            val saved = apiClient.savePositionExperience(token, item, submit).fold(
                onSuccess = { it },
                onFailure = { err ->
                    _state.value = _state.value.copy(error = err.message ?: "职务记录保存失败")
                    return@launch
                },
            )
            // If the list fetch fails, the positions already in state are kept, while the profile
            // still takes the value returned by the save.
            val list = apiClient.listPositionExperiences(token).getOrDefault(_state.value.positions)
            _state.value = _state.value.copy(positions = list, profile = saved)
        }
    }

    fun deletePosition(id: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            apiClient.deletePositionExperience(token, id).fold(
                onSuccess = { profile ->
                    _state.value = _state.value.copy(
                        positions = _state.value.positions.filter { it.id != id },
                        profile = profile,
                    )
                },
                onFailure = { err ->
                    _state.value = _state.value.copy(error = err.message ?: "职务记录删除失败")
                },
            )
        }
    }

}
