package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState

private data class AdminHomeItem(
    private val state: State<AdminWorkspaceUiState>
) {
    /**
     * 管理首页条目，读取管理台状态并渲染 `AdminHomePage`。
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each field is read through state.value during composition, so any new workspace state
        // redraws this page.
        AdminHomePage(
            summary = state.value.summary,
            message = state.value.message,
            error = state.value.error,
            isLoading = state.value.isLoading
        )
    }
}
