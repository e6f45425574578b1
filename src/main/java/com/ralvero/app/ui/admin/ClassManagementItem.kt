/*
 * Exposes OrganizationManagementContent as a lazy-list item fixed to the CLASS type. Invoking it
 * inside a LazyItemScope reads the current workspace state and role from their State holders and
 * passes them, with the view model, to that content.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

internal class ClassManagementItem(
    private val operationsViewModel: OperationsViewModel,
    private val state: State<AdminWorkspaceUiState>,
    private val currentRole: State<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        OrganizationManagementContent(
            title = "班级管理",
            type = "CLASS",
            state = state.value,
            currentRole = currentRole.value,
            operationsViewModel = operationsViewModel
        )
    }
}
