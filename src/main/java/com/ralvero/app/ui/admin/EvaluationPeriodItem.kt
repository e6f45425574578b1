/*
 * Returns a lazy-list item body that draws EvaluationPeriodManagementContent from the current
 * workspace state and role.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

/**
 * The content takes the role as role and the view model as model, and a null role is passed as an
 * empty string.
 */
internal fun EvaluationPeriodItem(
    operationsViewModel: OperationsViewModel,
    state: State<AdminWorkspaceUiState>,
    currentRole: State<String?>
): @Composable LazyItemScope.() -> Unit = {
    EvaluationPeriodManagementContent(
        state = state.value,
        role = currentRole.value.orEmpty(),
        model = operationsViewModel
    )
}
