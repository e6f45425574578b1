/*
 * Renders one season leaderboard entry as a RankingRow whose score and value label both come from
 * its points, with a caption of tier, division and rank change.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ralvero.app.data.remote.RemoteRankSeasonLeaderboardEntry

@Composable
internal fun LazyItemScope.RankingLeaderboardEntryItem(entry: RemoteRankSeasonLeaderboardEntry) {
    // Up/down arrow for the rank change; empty when there is no previous rank
    val change = entry.rankChange?.let {
        // For example, rankChange 3 gives " · ↑3", -2 gives " · ↓2" and 0 gives " · —".
        when {
            it > 0 -> " · ↑$it"
            it < 0 -> " · ↓${-it}"
            else -> " · —"
        }
    }.orEmpty()
    RankingRow(
        rank = entry.rank,
        name = entry.displayName,
        score = entry.points,
        me = entry.isMe,
        caption = "${rankTierName(entry.tier)} ${rankDivision(entry.division)}$change",
        valueLabel = "${entry.points} 分",
    )
}
