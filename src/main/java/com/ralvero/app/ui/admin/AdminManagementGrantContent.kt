/*
 * Shows an admin card in two parts: users whose role contains ADMIN, then a searchable list of the
 * other users who can be granted an admin role. The role picked with the chips is copied onto the
 * chosen user, and that opens a confirmation dialog. Confirming calls changePermanentAdminRole
 * with GRANT and that role, then clears the choice. While state.isLoading is true, the dialog
 * buttons and every authorise button are disabled. The row, divider and text-field composables
 * after it are the pieces this card is built from.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteAdminUser
import com.ralvero.app.data.remote.RemoteAuditLog
import com.ralvero.app.ui.theme.accentTerracotta
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

// Lists current admins and lets the caller grant an admin role to a student after confirmation.
// This is the section in its earlier inline form; the page renders the public AdminManagementContent (card
// body AdminManagementCardContent).
@Composable
private fun AdminManagementGrantContent(
    state: AdminWorkspaceUiState,
    currentRole: String,
    operationsViewModel: OperationsViewModel
) {
    // Any role that contains the substring ADMIN counts, so SCHOOL_ADMIN, COLLEGE_ADMIN and
    // PLATFORM_ADMIN all appear in this list. Every other user becomes a grant candidate.
    val admins = state.users.filter { it.role.contains("ADMIN") }
    val students = state.users.filter { it.role != "PLATFORM_ADMIN" && !it.role.contains("ADMIN") }
    // A platform admin may grant either school admin or college admin, and any other caller is
    // offered college admin only. Both lists are non-empty, so first() below always has an
    // element.
    val targetRoles = if (currentRole == "PLATFORM_ADMIN") {
        listOf("SCHOOL_ADMIN" to "学校管理员", "COLLEGE_ADMIN" to "学院管理员")
    } else {
        listOf("COLLEGE_ADMIN" to "学院管理员")
    }
    var query by remember { mutableStateOf("") }
    // Keyed on currentRole, so the chip selection goes back to the first offered role when the
    // caller's role changes. The query and the chosen user are not reset.
    var targetRole by remember(currentRole) { mutableStateOf(targetRoles.first().first) }
    var selectedUser by remember { mutableStateOf<RemoteAdminUser?>(null) }
    val candidate = selectedUser
    // The dialog stays up as long as a user is chosen. Tapping outside it does nothing while a
    // request is loading, so the choice cannot vanish halfway through a grant.
    if (candidate != null) {
        AlertDialog(
            onDismissRequest = { if (!state.isLoading) selectedUser = null },
            confirmButton = {
                Button(
                    enabled = !state.isLoading,
                    onClick = {
                        operationsViewModel.changePermanentAdminRole(candidate.id, "GRANT", candidate.role)
                        selectedUser = null
                    }
                ) { Text("确认授权") }
            },
            dismissButton = {
                OutlinedButton(
                    enabled = !state.isLoading,
                    onClick = { selectedUser = null }
                ) { Text("取消") }
            },
            title = { Text("确认管理员授权") },
            text = {
                Text("即将把「${candidate.displayName}」授权为${if (candidate.role == "SCHOOL_ADMIN") "学校管理员" else "学院管理员"}。该用户主账号、昵称和头像会继续保留；现有管理员关系不会被删除。")
            }
        )
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionTitle("管理员")
            // An empty admin list still shows its heading, with a placeholder line under it.
            if (admins.isEmpty()) EmptyAdminLine("暂无管理员关系")
            admins.forEach { admin -> AdminRoleRow(admin, Icons.Rounded.Person, "昵称、头像、主邮箱保持不变") }
            OperationDivider()
            SectionTitle("授予管理员权限")
            NativeTextField(query, { query = it }, "搜索学生昵称或邮箱")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only one chip can be selected at a time, because targetRole holds a single role
                // code.
                targetRoles.forEach { option ->
                    FilterChip(
                        selected = targetRole == option.first,
                        onClick = { targetRole = option.first },
                        label = { Text(option.second) }
                    )
                }
            }
            // The search is a case-sensitive substring match on display name or identity number,
            // and a blank query matches every candidate. Only the first 6 matches are shown. For
            // example, the query "12" matches any identity number that contains 12, and a seventh
            // such user is left out.
            val visible = students.filter { query.isBlank() || it.displayName.contains(query) || it.identityNumber.contains(query) }.take(6)
            if (visible.isEmpty()) EmptyAdminLine("未找到可授权用户") else visible.forEach { user ->
                // The chosen role travels with the candidate so the confirmation dialog can apply it.
                UserAuthorizationRow(user, state.isLoading) { selectedUser = user.copy(role = targetRole) }
            }
        }
    }
}

/** One admin: icon, name with role, and a note under it. */
@Composable
private fun AdminRoleRow(admin: RemoteAdminUser, icon: ImageVector, note: String) {
    // The text column takes the remaining width, so the icon and the spacer keep their size.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = accentTerracotta)
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("${admin.displayName} · ${roleLabel(admin.role)}", fontWeight = FontWeight.SemiBold)
            Text(note, color = textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The divider between the admin list and the grant form. */
@Composable
private fun OperationDivider() {
    HorizontalDivider()
}

/** A single-line outlined field with its label as plain text. */
@Composable
private fun NativeTextField(value: String, onValueChange: (String) -> Unit, label: String) {
    // singleLine keeps the field to one line, so the search text cannot contain line breaks.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/** One grantable user with an authorise button, disabled while a request runs. */
@Composable
private fun UserAuthorizationRow(user: RemoteAdminUser, loading: Boolean, onAuthorize: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(user.displayName, fontWeight = FontWeight.SemiBold)
            // maskIdentity keeps only the first and last two characters of an identity number
            // longer than 4.
            Text("${maskIdentity(user.identityNumber)} · ${roleLabel(user.role)}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // Disabled while a request runs, so a second grant cannot be started until the first one
        // finishes.
        TextButton(enabled = !loading, onClick = onAuthorize) { Text("授权") }
    }
}
