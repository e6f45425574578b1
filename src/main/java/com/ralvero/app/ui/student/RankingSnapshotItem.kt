/*
 * Labels a ranking snapshot in secondary colour with its key, or a dash when the key is null, and
 * with its entry count.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ralvero.app.data.remote.RemoteStudentRankingSnapshot
import com.ralvero.app.ui.theme.textSecondary

@Composable
internal fun LazyItemScope.RankingSnapshotItem(ranking: RemoteStudentRankingSnapshot) {
    Text(
        text = "快照 ${ranking.snapshotKey ?: "—"} · ${ranking.entries.size} 人",
        color = textSecondary,
        style = MaterialTheme.typography.labelMedium,
    )
}
