/*
 * Returns a lazy-list item body that passes the workspace state, the role and the view model to
 * AdminUserCreateContent.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

/**
 * The State values are read inside the lambda, so later changes reach the item, and a null role
 * becomes an empty string.
 */
internal fun AdminUserCreateItem(
    operationsViewModel: OperationsViewModel,
    state: State<AdminWorkspaceUiState>,
    currentRole: State<String?>
): @Composable LazyItemScope.() -> Unit = {
    AdminUserCreateContent(
        state = state.value,
        currentRole = currentRole.value.orEmpty(),
        operationsViewModel = operationsViewModel
    )
}
