/*
 * Shows one ranking snapshot entry as a RankingRow, using the snapshot's metric to format both the
 * caption and the short value label.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ralvero.app.data.remote.RemoteRankingEntry
import com.ralvero.app.data.remote.RemoteStudentRankingSnapshot

@Composable
internal fun LazyItemScope.RankingEntryItem(
    entry: RemoteRankingEntry,
    ranking: RemoteStudentRankingSnapshot,
) {
    RankingRow(
        rank = entry.rank,
        name = entry.displayName,
        score = entry.score,
        me = entry.isMe,
        caption = "${entry.rankLabel} · ${rankingValue(ranking.metric, entry)}" +
            if (entry.anonymous) " · 匿名" else "",
        valueLabel = rankingShortValue(ranking.metric, entry),
    )
}
