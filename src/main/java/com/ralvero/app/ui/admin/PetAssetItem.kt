/*
 * Wraps the operations view model and workspace state in PetAssetItem and invokes it at once,
 * handing the current state snapshot and the view model to PetAssetAdminContent.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

private data class PetAssetItem(
    private val operationsViewModel: OperationsViewModel,
    private val state: State<AdminWorkspaceUiState>
) {
    /**
     * 宠物素材管理条目，读取管理台状态并渲染 `PetAssetAdminContent`。
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading state.value here ties recomposition of this item to changes in the workspace
        // state.
        PetAssetAdminContent(
            state = state.value,
            operationsViewModel = operationsViewModel
        )
    }
}

/** Page 12 of the admin pane, rendered through [PetAssetItem]. */
@Composable
internal fun LazyItemScope.PetAssetPageItem(
    operationsViewModel: OperationsViewModel,
    state: State<AdminWorkspaceUiState>
) = PetAssetItem(operationsViewModel, state)(this)
