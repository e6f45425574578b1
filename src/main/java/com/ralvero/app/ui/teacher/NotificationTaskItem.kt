/*
 * Builds the notification card from workspace state: the unread count plus the first
 * notification's title.
 */
package com.ralvero.app.ui.teacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ralvero.app.viewmodel.TeacherWorkspaceUiState

// 个人页中的消息通知卡片：未读数与最近一条通知标题
internal class NotificationTaskItem(private val state: TeacherWorkspaceUiState) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		// Unread means readAt is null; an empty list gives 0 and the fallback title.
		val unreadCount = state.notifications.count { it.readAt == null }
		val firstNotice = state.notifications.firstOrNull()?.title ?: "暂无通知"
		TeacherTaskCard(
			title = "消息通知",
			body = "未读 ${unreadCount} 条 · 最近 ${firstNotice}",
			badge = "同步",
		)
	}
}
