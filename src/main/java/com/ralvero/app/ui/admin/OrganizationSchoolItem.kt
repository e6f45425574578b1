/*
 * Returns a lazy-list item body that reuses OrganizationManagementContent for schools, passing a
 * fixed title and the type SCHOOL.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

/**
 * The wiring matches OrganizationCollegeItem apart from the title and type, and the state and role
 * are read when the item composes, with a null role turned into an empty string.
 */
internal fun OrganizationSchoolItem(
    operationsViewModel: OperationsViewModel,
    state: State<AdminWorkspaceUiState>,
    currentRole: State<String?>
): @Composable LazyItemScope.() -> Unit = {
    OrganizationManagementContent(
        title = "学校管理",
        type = "SCHOOL",
        state = state.value,
        currentRole = currentRole.value.orEmpty(),
        operationsViewModel = operationsViewModel
    )
}
