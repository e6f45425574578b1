/*
 * Draws one appearance candidate as a full-width list card, filled with cardWhite and shaped by
 * the theme's large shape. As a LazyItemScope extension, it is called from inside a lazy list
 * item.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ralvero.app.data.remote.RemoteAppearanceCandidate
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.viewmodel.StudentUiState
import com.ralvero.app.viewmodel.StudentViewModel

@Composable
internal fun LazyItemScope.RankingCardItem(
    candidate: RemoteAppearanceCandidate,
    state: StudentUiState,
    viewModel: StudentViewModel,
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        shape = MaterialTheme.shapes.large,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Candidate, state and view model pass through unchanged, so the card adds no logic of its
        // own.
        RankingCardContent(
            candidate = candidate,
            state = state,
            viewModel = viewModel,
        )
    }
}
