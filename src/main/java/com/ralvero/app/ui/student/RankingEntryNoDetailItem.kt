/*
 * Renders a ranking entry as a bare RankingRow with only rank, name, score and the own-row flag,
 * and passes no caption or value label.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ralvero.app.data.remote.RemoteRankingEntry

@Composable
internal fun LazyItemScope.RankingEntryNoDetailItem(entry: RemoteRankingEntry) {
    RankingRow(
        rank = entry.rank,
        name = entry.displayName,
        score = entry.score,
        me = entry.isMe,
    )
}
