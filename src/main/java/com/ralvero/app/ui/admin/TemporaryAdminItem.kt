/*
 * Wraps the operations view model, workspace state and current role in TemporaryAdminItem and
 * invokes it, passing both state snapshots and the view model to TemporaryAdminContent.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

private data class TemporaryAdminItem(
    private val operationsViewModel: OperationsViewModel,
    private val state: State<AdminWorkspaceUiState>,
    private val currentRole: State<String>
) {
    /**
     * 临时管理员条目，读取管理台状态与当前角色并渲染 `TemporaryAdminContent`。
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Both state and currentRole are read here, so a role change recomposes the item even when
        // the workspace state is unchanged. The role reaches the content as a plain string.
        TemporaryAdminContent(
            state = state.value,
            currentRole = currentRole.value,
            operationsViewModel = operationsViewModel
        )
    }
}

/** Page 10 of the admin pane, rendered through [TemporaryAdminItem]. */
@Composable
internal fun LazyItemScope.TemporaryAdminPageItem(
    operationsViewModel: OperationsViewModel,
    state: State<AdminWorkspaceUiState>,
    currentRole: State<String>
) = TemporaryAdminItem(operationsViewModel, state, currentRole)(this)
