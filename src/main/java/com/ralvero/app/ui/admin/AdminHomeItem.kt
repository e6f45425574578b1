/*
 * Wraps the admin workspace state in AdminHomeItem and invokes it at once, turning the summary and
 * status fields into the arguments AdminHomePage needs.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState

private data class AdminHomeItem(
    private val state: State<AdminWorkspaceUiState>
) {
    /**
     * 管理首页条目，读取管理台状态并渲染 `AdminHomePage`。
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Title and highlight both depend on pendingReviewUsers > 0. For example, 3 gives "有 3
        // 位用户待审核" with highlighted = true, and 0 gives the fixed text with no highlight. The
        // subtitle prefers error, then message, then the fixed description.
        AdminHomePage(
            summary = state.value.summary,
            title = if (state.value.summary.pendingReviewUsers > 0) "有 ${state.value.summary.pendingReviewUsers} 位用户待审核" else "暂无待审核用户",
            subtitle = state.value.error ?: state.value.message ?: "统一管理身份认证、任务总控与内容审核",
            highlighted = state.value.summary.pendingReviewUsers > 0
        )
    }
}

/** Page 0 of the admin pane, rendered through [AdminHomeItem]. */
@Composable
internal fun LazyItemScope.AdminHomePageItem(state: State<AdminWorkspaceUiState>) = AdminHomeItem(state)(this)
