/*
 * Links the pet avatar picker to the view model: the avatar list comes from the UI state, and a
 * pick is forwarded as the chosen avatar's petId.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ralvero.app.viewmodel.StudentUiState
import com.ralvero.app.viewmodel.StudentViewModel

/**
 * Lazy list item that lets the student pick a pet avatar.
 */
class ProfileTabPetSelectionItem(
    private val state: StudentUiState,
    private val viewModel: StudentViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Only petId reaches selectPetAvatar. The picker's list comes from state.petAvatars.
        PetAvatarSelectionCard(
            petAvatars = state.petAvatars,
            onSelected = { avatar ->
                viewModel.selectPetAvatar(avatar.petId)
            }
        )
    }
}
