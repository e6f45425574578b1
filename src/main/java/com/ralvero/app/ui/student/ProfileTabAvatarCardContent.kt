/*
 * Draws the body of the student profile card as a centered, padded column: the pet image or a
 * fallback emoji, the display name, a fixed identity line and one or two chips. It reads only the
 * avatar it is given and the remote user's display name from the UI state. The caller chooses
 * which avatar to pass.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvero.app.data.remote.RemotePetAvatar
import com.ralvero.app.ui.theme.TextSecondary
import com.ralvero.app.viewmodel.StudentUiState

/**
 * Profile card content: the selected pet avatar, the student's name and identity chips.
 */
class ProfileTabAvatarCardContent(
    private val selectedAvatar: RemotePetAvatar?,
    private val state: StudentUiState
) {
    /**
     * Being an operator, this can be called as content(scope) or .invoke(this); the scope argument
     * is not read, and the content builds its own Column.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With a null avatar, a large cat emoji takes the image's place; otherwise the remote
            // image gets the URL and the species name.
            selectedAvatar?.let { avatar -> PetAvatarRemoteImage(avatar.imageUrl, avatar.speciesName) } ?: Text(
                text = "🐱",
                style = MaterialTheme.typography.displayLarge
            )
            // An 8dp gap separates the picture from the name, which falls back to a fixed label
            // when there is no remote user or no display name.
            Spacer(Modifier.height(8.dp))
            (state.remoteUser?.displayName ?: "学生")
                .let { name ->
                    Text(
                        text = name,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                }
            // This line is constant text; no account field from the state is shown.
            Text(
                text = "身份：学生 · 账号标识已隐藏",
                style = MaterialTheme.typography.bodySmall,
                color = TextSecondary
            )
            // The species chip exists only with an avatar, so the card shows two chips or one.
            selectedAvatar?.let { avatar ->
                AssistChip(
                    onClick = {},
                    label = { Text(text = avatar.speciesName) }
                )
            }
            // Both chips have empty click handlers, so they only display labels.
            AssistChip(
                onClick = {},
                label = { Text(text = "代表离线示例数据") }
            )
        }
    }
}
