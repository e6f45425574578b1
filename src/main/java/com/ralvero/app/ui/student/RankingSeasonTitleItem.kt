/*
 * Titles the season leaderboard section with the leaderboard's semester code from the UI state, or
 * with the current season's code when that is null.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ralvero.app.data.remote.RemoteRankSeasonCurrent
import com.ralvero.app.viewmodel.StudentUiState

@Composable
internal fun LazyItemScope.RankingSeasonTitleItem(
    state: StudentUiState,
    season: RemoteRankSeasonCurrent,
) {
    SectionTitle(
        "学生段位排行榜 · ${state.rankSeasonLeaderboard.semesterCode ?: season.semesterCode}",
    )
}
