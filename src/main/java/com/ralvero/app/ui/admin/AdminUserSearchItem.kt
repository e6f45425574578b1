/*
 * Returns a lazy-list item body that renders AdminUserSearchContent from the current workspace
 * state and role.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

/**
 * The lambda reads state.value each time it composes rather than once at call time, so the item
 * follows updates, and a missing role is sent as an empty string.
 */
internal fun AdminUserSearchItem(
    operationsViewModel: OperationsViewModel,
    state: State<AdminWorkspaceUiState>,
    currentRole: State<String?>
): @Composable LazyItemScope.() -> Unit = {
    AdminUserSearchContent(
        state = state.value,
        currentRole = currentRole.value.orEmpty(),
        operationsViewModel = operationsViewModel
    )
}
