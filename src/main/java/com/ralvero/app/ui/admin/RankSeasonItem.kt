/*
 * Returns a lazy-list item body that shows RankSeasonManagementContent for the current workspace
 * state and role.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

/**
 * The state is unwrapped inside the lambda, so recomposition picks up changes, and a null role is
 * passed on as an empty string.
 */
internal fun RankSeasonItem(
    operationsViewModel: OperationsViewModel,
    state: State<AdminWorkspaceUiState>,
    currentRole: State<String?>
): @Composable LazyItemScope.() -> Unit = {
    RankSeasonManagementContent(
        state = state.value,
        currentRole = currentRole.value.orEmpty(),
        model = operationsViewModel
    )
}
