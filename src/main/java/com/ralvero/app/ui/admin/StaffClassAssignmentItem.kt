/*
 * Exposes StaffClassAssignmentContent as a lazy-list item. Invoking it inside a LazyItemScope
 * passes the current workspace state, the current role and the view model to that content each
 * time it composes.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

internal class StaffClassAssignmentItem(
    private val operationsViewModel: OperationsViewModel,
    private val state: State<AdminWorkspaceUiState>,
    private val currentRole: State<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        StaffClassAssignmentContent(
            state = state.value,
            currentRole = currentRole.value,
            operationsViewModel = operationsViewModel
        )
    }
}
