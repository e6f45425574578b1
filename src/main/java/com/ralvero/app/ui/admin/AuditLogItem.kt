/*
 * Wraps the workspace state in AuditLogItem and invokes it, which passes only the auditLogs list
 * on to AuditLogContent.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState

private data class AuditLogItem(
    private val state: State<AdminWorkspaceUiState>
) {
    /**
     * 审计日志条目，读取管理台状态中的审计日志并交给 `AuditLogContent` 展示。
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Only auditLogs is forwarded; the rest of the workspace state stays out of
        // AuditLogContent.
        AuditLogContent(logs = state.value.auditLogs)
    }
}

/** Page 13 of the admin pane, rendered through [AuditLogItem]. */
@Composable
internal fun LazyItemScope.AuditLogPageItem(state: State<AdminWorkspaceUiState>) = AuditLogItem(state)(this)
