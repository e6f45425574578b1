/*
 * Shows the season leaderboard's total head count from the UI state as a small secondary caption,
 * followed by fixed text saying that rank changes compare against the previous day's snapshot.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.StudentUiState

@Composable
internal fun LazyItemScope.RankingTotalItem(state: StudentUiState) {
    Text(
        text = "共 ${state.rankSeasonLeaderboard.total} 人 · 排名变化对比上一日快照",
        color = textSecondary,
        style = MaterialTheme.typography.labelSmall,
    )
}
