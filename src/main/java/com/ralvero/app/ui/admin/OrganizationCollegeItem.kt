/*
 * Returns a lazy-list item body that reuses OrganizationManagementContent for colleges by passing
 * a fixed title and the type COLLEGE.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

/**
 * Only the title and type differ from OrganizationSchoolItem, and the state and role are read at
 * composition, with a null role becoming an empty string.
 */
internal fun OrganizationCollegeItem(
    operationsViewModel: OperationsViewModel,
    state: State<AdminWorkspaceUiState>,
    currentRole: State<String?>
): @Composable LazyItemScope.() -> Unit = {
    OrganizationManagementContent(
        title = "学院管理",
        type = "COLLEGE",
        state = state.value,
        currentRole = currentRole.value.orEmpty(),
        operationsViewModel = operationsViewModel
    )
}
