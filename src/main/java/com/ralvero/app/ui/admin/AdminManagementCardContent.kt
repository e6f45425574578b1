/*
 * Renders the admin-management card: a grant section and then a list of current admins. The user
 * picks a candidate and a role from two horizontal rows of buttons whose choices live in
 * caller-owned MutableState, and a button sends the grant through the view model. Each revocable
 * admin has a button that only stores that user in pendingRevoke for the caller to act on. uiState
 * supplies the loading flag, which disables the grant and revoke buttons, plus the success and
 * error lines at the bottom.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvero.app.data.remote.RemoteAdminUser
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

@Composable
internal fun ColumnScope.AdminManagementCardContent(
    uiState: AdminWorkspaceUiState,
    admins: List<RemoteAdminUser>,
    candidates: List<RemoteAdminUser>,
    operationsViewModel: OperationsViewModel,
    grantableRoles: List<Pair<String, String>>,
    selectedUserId: MutableState<String>,
    selectedRole: MutableState<String>,
    pendingRevoke: MutableState<RemoteAdminUser?>
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("授予永久管理员权限", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Text("可从既有教师/学生中选择并授予权限；新账号可在“用户管理”单独或批量创建。权限变更不依赖前端隐藏，服务端会再次核验范围。", color = textSecondary, style = MaterialTheme.typography.bodySmall)
        if (candidates.isEmpty()) EmptyAdminLine("暂无可授权成员") else {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the first 50 candidates are listed, so later ones cannot be picked here. A
                // button shows as selected when its user id equals selectedUserId, and clicking it
                // overwrites that value.
                items(candidates.take(50)) { user ->
                    val selected = selectedUserId.value == user.id
                    OutlinedButton(onClick = { selectedUserId.value = user.id }) {
                        Text("${user.displayName} ${roleLabel(user.role)}", color = if (selected) brandGreen else textSecondary)
                    }
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair is destructured as (role value stored and sent, label shown). The
                // button whose role equals selectedRole is drawn in brandGreen.
                items(grantableRoles) { (role, label) ->
                    OutlinedButton(onClick = { selectedRole.value = role }) { Text(label, color = if (selectedRole.value == role) brandGreen else textSecondary) }
                }
            }
            // Enablement checks only a non-blank user id and the loading flag, so whatever
            // selectedRole currently holds is sent along with "GRANT".
            Button(
                onClick = { operationsViewModel.changePermanentAdminRole(selectedUserId.value, "GRANT", selectedRole.value) },
                enabled = selectedUserId.value.isNotBlank() && !uiState.isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = brandGreen)
            ) { Text("授予权限") }
        }
        HorizontalDivider()
        Text("现有管理员", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // The loop below still runs on an empty list and draws nothing, so this line is the only
        // content under the heading.
        if (admins.isEmpty()) Text("暂无可显示管理员；超级管理员创建其他管理员必须走服务端授权流程。", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        admins.forEach { user ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("${user.displayName} · ${roleLabel(user.role)} · ${user.status}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // Only SCHOOL_ADMIN and COLLEGE_ADMIN rows get a revoke button; other roles show
                // text only. Clicking just sets pendingRevoke, leaving any confirmation and the
                // actual revoke call to whatever observes that state.
                if (user.role in setOf("SCHOOL_ADMIN", "COLLEGE_ADMIN")) OutlinedButton(onClick = { pendingRevoke.value = user }, enabled = !uiState.isLoading) { Text("撤销") }
            }
        }
        // Message and error are independent, so both lines appear when both are set.
        uiState.message?.let { Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall) }
        uiState.error?.let { Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall) }
    }
}
