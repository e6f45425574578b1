/*
 * Puts the profile content inside a full-width, outlined white card for one lazy list row. It
 * chooses which avatar to show and passes that avatar and the state on to
 * ProfileTabAvatarCardContent.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ralvero.app.ui.theme.CardWhite
import com.ralvero.app.viewmodel.StudentUiState

/**
 * Lazy list item showing the profile card for the selected (or first) pet avatar.
 */
class ProfileTabAvatarCardItem(private val state: StudentUiState) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The first avatar flagged selected wins. With avatars A and B and only B flagged, B is
        // shown. With none flagged, A is shown. With an empty list this is null and the content
        // shows the emoji.
        val selectedAvatar = state.petAvatars.find { it.selected } ?: state.petAvatars.firstOrNull()
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = CardWhite),
            border = CardDefaults.outlinedCardBorder()
        ) { ProfileTabAvatarCardContent(selectedAvatar, state).invoke(this) }
    }
}
