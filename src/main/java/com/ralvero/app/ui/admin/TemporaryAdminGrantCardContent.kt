/*
 * Shows each temporary admin grant from the UI state as a card with its details and buttons that
 * depend on its status. The buttons do not act directly: each one stores the grant and its target
 * action in a remembered state holder, and that opens one shared confirmation dialog after the
 * list. Confirming sends the action to OperationsViewModel and then clears the pending pair;
 * dismissing or cancelling only clears it. Every action button, including the dialog's confirm
 * button, is disabled while state.isLoading is true.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvero.app.data.remote.RemoteTemporaryAdminGrant
import com.ralvero.app.ui.theme.cardWhite
import androidx.compose.ui.graphics.Color
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.ui.theme.textTertiary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

@Composable
internal fun TemporaryAdminGrantList(
    state: AdminWorkspaceUiState,
    operationsViewModel: OperationsViewModel,
) {
    // Grant and requested action ("DISABLE", "ENABLE" or "DELETE") waiting for confirmation.
    val pendingGrantActionState = remember { mutableStateOf<Pair<RemoteTemporaryAdminGrant, String>?>(null) }
    // Read once per composition; while non-null, the dialog below is shown, and setting the holder
    // back to null removes it on the next recomposition.
    val pendingGrantAction = pendingGrantActionState.value

    // An empty grant list draws no cards, but a pending action still shows its dialog.
    state.temporaryAdminGrants.forEach { grant ->
        Card(
            colors = CardDefaults.cardColors(containerColor = adminElevatedCardColor()),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column {
                    Text(
                        text = "${grant.displayName} · ${grant.label}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "${grant.grantedRole} · 到期 ${grant.expiresAt}",
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary,
                    )
                    // For example, 3 scopes and tags ["a", "b"] give "权限 3 项 · a、b"; with no tags
                    // the text ends right after the separator.
                    Text(
                        text = "权限 ${grant.permissionScopes.size} 项 · ${grant.tags.joinToString("、")}",
                        style = MaterialTheme.typography.labelSmall,
                        color = textSecondary,
                    )
                    // Only the exact string "ACTIVE" is coloured green; any other status,
                    // including "DISABLED", uses the tertiary colour.
                    Text(
                        text = grant.status,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (grant.status == "ACTIVE") successGreen else textTertiary,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An ACTIVE grant offers disable and delete, a DISABLED grant offers enable
                    // and delete, and any other status offers no buttons.
                    if (grant.status == "ACTIVE") {
                        OutlinedButton(
                            onClick = { pendingGrantActionState.value = grant to "DISABLE" },
                            enabled = !state.isLoading,
                            content = { Text("禁用") },
                        )
                    } else if (grant.status == "DISABLED") {
                        OutlinedButton(
                            onClick = { pendingGrantActionState.value = grant to "ENABLE" },
                            enabled = !state.isLoading,
                            content = { Text("启用") },
                        )
                    }
                    if (grant.status == "ACTIVE" || grant.status == "DISABLED") {
                        OutlinedButton(
                            onClick = { pendingGrantActionState.value = grant to "DELETE" },
                            enabled = !state.isLoading,
                            content = { Text("删除") },
                        )
                    }
                }
            }
        }
    }

    pendingGrantAction?.let { action ->
        val (grant, targetStatus) = action
        // The buttons above only produce the three known actions; any other value would fall back
        // to the generic "更新" label.
        val confirmText = when (targetStatus) {
            "DELETE" -> "删除"
            "DISABLE" -> "禁用"
            "ENABLE" -> "启用"
            else -> "更新"
        }
        // The dialog describes the grant object captured when its button was pressed, so the
        // status shown is the one from that moment.
        AlertDialog(
            onDismissRequest = { pendingGrantActionState.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        if (targetStatus == "DELETE") {
                            // DELETE is the only action that goes to the delete call.
                            operationsViewModel.deleteTemporaryAdmin(grant.id)
                        } else {
                            // The target string ("DISABLE" or "ENABLE") is passed to the view
                            // model unchanged, as the requested new status.
                            operationsViewModel.changeTemporaryAdminStatus(grant.id, targetStatus)
                        }
                        pendingGrantActionState.value = null
                    },
                    enabled = !state.isLoading,
                    content = { Text("确认$confirmText") },
                )
            },
            dismissButton = {
                OutlinedButton(onClick = { pendingGrantActionState.value = null }, content = { Text("取消") })
            },
            title = { Text("确认${confirmText}临时管理员") },
            text = {
                Text("账号：${grant.displayName}\n标签：${grant.label}\n当前状态：${grant.status}")
            },
        )
    }
}

/** Container colour of a grant card. */
private fun adminElevatedCardColor(): Color = cardWhite
