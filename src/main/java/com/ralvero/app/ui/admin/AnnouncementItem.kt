/*
 * Wraps the operations view model and workspace state in AnnouncementItem and invokes it at once,
 * passing the current state snapshot and the view model to AnnouncementManagementContent.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

private data class AnnouncementItem(
    private val operationsViewModel: OperationsViewModel,
    private val state: State<AdminWorkspaceUiState>
) {
    /**
     * 公告管理条目，读取管理台状态并渲染 `AnnouncementManagementContent`。
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // state.value is read during composition, so changes to the workspace state recompose this
        // item.
        AnnouncementManagementContent(
            state = state.value,
            operationsViewModel = operationsViewModel
        )
    }
}

/** Page 11 of the admin pane, rendered through [AnnouncementItem]. */
@Composable
internal fun LazyItemScope.AnnouncementPageItem(
    operationsViewModel: OperationsViewModel,
    state: State<AdminWorkspaceUiState>
) = AnnouncementItem(operationsViewModel, state)(this)
