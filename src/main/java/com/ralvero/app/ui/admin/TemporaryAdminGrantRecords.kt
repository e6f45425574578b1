package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteTemporaryAdminGrant
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

/**
 * The grant records of the temporary-admin section as first written: one card per grant with
 * enable / disable / delete behind a confirmation dialog, then the log. The page renders
 * TemporaryAdminContent (records in TemporaryAdminGrantList).
 */
@Composable
private fun TemporaryAdminGrantRecords(
    state: AdminWorkspaceUiState,
    operationsViewModel: OperationsViewModel
) {
    // Holds the grant and the action code awaiting confirmation. Null means no confirmation dialog
    // is shown.
    var pendingAction by remember { mutableStateOf<Pair<com.ralvero.app.data.remote.RemoteTemporaryAdminGrant, String>?>(null) }
    // The code-to-label pairs drive the chips and also label a grant's permissions further down. A
    // code not in this list is shown raw.
    val permissionOptions = listOf(
        "FORUM_MODERATE" to "论坛审核",
        "NOTIFICATION_PUBLISH" to "通知发布",
        "STUDENT_PROFILE_REVIEW" to "档案审核",
        "ACTIVITY_MANAGE" to "活动管理",
        "COMPETITION_MANAGE" to "竞赛管理",
        "DATA_ENTRY" to "数据录入"
    )
    Spacer(Modifier.height(12.dp))
    Text("授权记录", fontWeight = FontWeight.Bold)
    if (state.temporaryAdminGrants.isEmpty()) EmptyAdminLine("暂无临时管理员")
    // Only the first 50 grants are rendered. The empty line keys off the full list.
    state.temporaryAdminGrants.take(50).forEach { grant ->
        Card(modifier = Modifier.fillMaxWidth(), border = CardDefaults.outlinedCardBorder(false)) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusPill(grant.status)
                    Spacer(Modifier.width(8.dp))
                    // Falls back to the account when the name is blank. The same fallback names
                    // the grant in the confirmation dialog.
                    Text(grant.displayName.ifBlank { grant.targetUserId }, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                }
                Text(grant.targetUserId, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                if (grant.label.isNotBlank()) Text(grant.label)
                if (grant.tags.isNotEmpty()) Text("标签：${grant.tags.joinToString("、")}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                // A blank expiry is shown as "未设置" rather than left empty.
                Text("角色：${grant.grantedRole} · 到期：${grant.expiresAt.ifBlank { "未设置" }}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                if (grant.permissionScopes.isNotEmpty()) {
                    // Each code is shown by its chip label, falling back to the code itself, and
                    // the codes are joined with " / ".
                    Text(grant.permissionScopes.joinToString(" / ") { permissionOptions.firstOrNull { option -> option.first == it }?.second ?: it }, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A DISABLED grant offers enable. Any other status offers disable, which is
                    // greyed out for EXPIRED. Delete is offered for every status.
                    if (grant.status == "DISABLED") {
                        OutlinedButton(enabled = !state.isLoading, onClick = { pendingAction = grant to "ENABLE" }) { Text("启用") }
                    } else {
                        OutlinedButton(enabled = !state.isLoading && grant.status != "EXPIRED", onClick = { pendingAction = grant to "DISABLE" }) { Text("禁用") }
                    }
                    OutlinedButton(enabled = !state.isLoading, onClick = { pendingAction = grant to "DELETE" }) { Text("删除") }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }

    Spacer(Modifier.height(12.dp))
    Text("操作记录", fontWeight = FontWeight.Bold)
    if (state.temporaryAdminLogs.isEmpty()) EmptyAdminLine("暂无临时管理员操作记录")
    // Only the first 20 log entries are rendered.
    state.temporaryAdminLogs.take(20).forEach { log ->
        Text("${log.operatorName} · ${log.action} · ${log.createdAt}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
    }

    // Only "ENABLE" and "DELETE" are matched by name; any other code, including "DISABLE", gets
    // the disable label and the DISABLE status change, in both the label and the confirm handler
    // below.
    pendingAction?.let { (grant, action) ->
        val actionLabel = when (action) {
            "ENABLE" -> "启用"
            "DELETE" -> "删除"
            else -> "禁用"
        }
        // While loading, the dialog cannot be dismissed from outside and both buttons are
        // disabled. Confirming clears pendingAction straight after the call, so the dialog closes
        // without waiting for a result.
        AlertDialog(
            onDismissRequest = { if (!state.isLoading) pendingAction = null },
            title = { Text("确认$actionLabel") },
            text = { Text("将调整对 ${grant.displayName.ifBlank { grant.targetUserId }} 的临时管理员授权，是否继续？") },
            confirmButton = {
                Button(
                    enabled = !state.isLoading,
                    onClick = {
                        when (action) {
                            "ENABLE" -> operationsViewModel.changeTemporaryAdminStatus(grant.id, "ENABLE")
                            "DELETE" -> operationsViewModel.deleteTemporaryAdmin(grant.id)
                            else -> operationsViewModel.changeTemporaryAdminStatus(grant.id, "DISABLE")
                        }
                        pendingAction = null
                    }
                ) { Text(actionLabel) }
            },
            dismissButton = { OutlinedButton(enabled = !state.isLoading, onClick = { pendingAction = null }) { Text("取消") } }
        )
    }
}
