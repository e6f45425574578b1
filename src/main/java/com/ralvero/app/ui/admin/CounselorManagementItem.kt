/*
 * Returns a lazy-list item body that shows CounselorManagementContent, which takes the view model
 * under the parameter name model.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

/**
 * The workspace state and role are unwrapped when the item composes, so updates reach it, and a
 * null role becomes an empty string.
 */
internal fun CounselorManagementItem(
    operationsViewModel: OperationsViewModel,
    state: State<AdminWorkspaceUiState>,
    currentRole: State<String?>
): @Composable LazyItemScope.() -> Unit = {
    CounselorManagementContent(
        state = state.value,
        currentRole = currentRole.value.orEmpty(),
        model = operationsViewModel
    )
}
