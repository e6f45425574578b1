/*
 * Builds the ranking card: rank, score and valid-review count when available, otherwise a reason.
 */
package com.ralvero.app.ui.teacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ralvero.app.viewmodel.TeacherWorkspaceUiState

import java.util.Locale

// 个人页中的教师排行榜卡片
internal class RankingTaskItem(private val state: TeacherWorkspaceUiState) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		val ranking = state.ranking
		TeacherTaskCard(
			title = "教师排行榜",
			body = if (ranking?.available == true) {
				"学院第 ${ranking.rank ?: "-"} 名 · 评分 ${String.format(Locale.US, "%.1f", ranking.score ?: 0.0)} · 有效评价 ${ranking.validCount} 条"
			} else {
				"暂未生成排名：${ranking?.reason ?: "等待服务端排名快照"}"
			},
			badge = ranking?.snapshotKey ?: "实时",
		)
	}
}
