/*
 * Bundles the operations view model, workspace state and current role into AdminManagementItem and
 * invokes it, which emits a section heading followed by AdminManagementContent.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

private data class AdminManagementItem(
    private val operationsViewModel: OperationsViewModel,
    private val state: State<AdminWorkspaceUiState>,
    private val currentRole: State<String>
) {
    /**
     * 输出管理员管理区块标题，并渲染 `AdminManagementContent`。
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The heading is emitted before the content, so both appear in this order inside the same
        // lazy item.
        SectionTitle("管理员管理")
        // Both states are read here, so a change to either the workspace state or the role
        // recomposes this item.
        AdminManagementContent(
            state = state.value,
            currentRole = currentRole.value,
            operationsViewModel = operationsViewModel
        )
    }
}

/** Page 9 of the admin pane, rendered through [AdminManagementItem]. */
@Composable
internal fun LazyItemScope.AdminManagementPageItem(
    operationsViewModel: OperationsViewModel,
    state: State<AdminWorkspaceUiState>,
    currentRole: State<String>
) = AdminManagementItem(operationsViewModel, state, currentRole)(this)
