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
@Composable
fun AdminManagementContent(
    state: AdminWorkspaceUiState,
    currentRole: String,
    operationsViewModel: OperationsViewModel
) {
    // Substring match: PLATFORM_ADMIN, SCHOOL_ADMIN and COLLEGE_ADMIN all count as admins here.
    val admins = state.users.filter { it.role.contains("ADMIN") }
    // Any role containing "ADMIN" is excluded, so users who already hold an admin role never
    // appear as grant candidates.
    val students = state.users.filter { it.role != "PLATFORM_ADMIN" && !it.role.contains("ADMIN") }
    // Only a platform admin may grant school-level admin; every other caller can grant college
    // admin only.
    val targetRoles = if (currentRole == "PLATFORM_ADMIN") {
        listOf("SCHOOL_ADMIN" to "学校管理员", "COLLEGE_ADMIN" to "学院管理员")
    } else {
        listOf("COLLEGE_ADMIN" to "学院管理员")
    }
    var query by remember { mutableStateOf("") }
    // Keyed on currentRole so a role change resets the selection to the first allowed option. Both
    // option lists are non-empty, so first() cannot throw.
    var targetRole by remember(currentRole) { mutableStateOf(targetRoles.first().first) }
    var selectedUser by remember { mutableStateOf<RemoteAdminUser?>(null) }
    // Copied to a local val so the dialog lambdas read a stable non-null candidate instead of the
    // delegated state.
    val candidate = selectedUser
    if (candidate != null) {
        // While a request is loading, outside taps and both buttons are ignored, so the dialog
        // stays until the call settles.
        AlertDialog(
            onDismissRequest = { if (!state.isLoading) selectedUser = null },
            confirmButton = {
                Button(
                    enabled = !state.isLoading,
                    onClick = {
                        operationsViewModel.setRemoteUserRole(candidate.id, candidate.role)
                        selectedUser = null
                    }
                ) { Text("确认付费授权") }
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
            // The empty notice shows alongside the section title, never in place of it.
            if (admins.isEmpty()) EmptyAdminLine("暂无管理员关系")
            admins.forEach { admin -> AdminRoleRow(admin, Icons.Rounded.Person, "昵称、头像、主邮箱保持不变") }
            OperationDivider()
            SectionTitle("授予管理员权限")
            NativeTextField(query, { query = it }, "搜索学生昵称或邮箱")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                targetRoles.forEach { option ->
                    FilterChip(
                        selected = targetRole == option.first,
                        onClick = { targetRole = option.first },
                        label = { Text(option.second) }
                    )
                }
            }
            // Case-sensitive substring match on name or email, capped at 6 rows. A blank query
            // shows the first 6 students.
            val visible = students.filter { query.isBlank() || it.displayName.contains(query) || it.email.contains(query) }.take(6)
            if (visible.isEmpty()) EmptyAdminLine("未找到可授权用户") else visible.forEach { user ->
                // The chosen role travels with the candidate so the confirmation dialog can apply it.
                UserAuthorizationRow(user, state.isLoading) { selectedUser = user.copy(role = targetRole) }
            }
        }
    }
}

@Composable fun AuditLogContent(logs: List<RemoteAuditLog>) = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    SectionTitle("操作日志")
    Text("展示最近的安全、论坛审核和评价管理记录。敏感字段已由服务端脱敏；匿名作者追溯只显示必要审计线索。", color = textSecondary, style = MaterialTheme.typography.bodySmall)
    if (logs.isEmpty()) EmptyAdminLine("暂无可显示操作日志") else logs.forEach { log ->
        AuditLogRow(log)
    }
}

@Composable
fun AuditLogRow(log: RemoteAuditLog) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val actionTitle: String = if (log.action == "COMMUNITY_POST_DELETED") {
                "已删除帖子"
            } else if (log.action == "COMMUNITY_COMMENT_DELETED") {
                "已删除评论"
            } else if (log.action == "SCHOOL_ADMIN_CREATED") {
                "已授予校级管理员"
            } else if (log.action == "COLLEGE_ADMIN_CREATED") {
                "已授予院级管理员"
            } else if (log.action == "COMMUNITY_POST_DELETED_HARD") {
                "彻底删除帖子"
            } else {
                // Unmapped action codes fall through and are shown raw rather than hidden.
                log.action
            }
            Text(actionTitle, fontWeight = FontWeight.SemiBold)
            // Blank target or detail labels are skipped so no empty lines take up space.
            if (log.targetLabel.isNotBlank()) {
                Text(log.targetLabel, color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            if (log.detailLabel.isNotBlank()) {
                Text(log.detailLabel, style = MaterialTheme.typography.bodySmall)
            }
            // Both branches match any trace source, so the more specific LEVEL_FIRST scope has to
            // be tested first or its notice would never show.
            if (log.source.contains("ANONYMOUS_AUTHOR_TRACE") && log.scope.contains("LEVEL_FIRST")) {
                Text("匿名作者追溯已按操作层级处理，详细内容不外泄。", color = accentTerracotta, style = MaterialTheme.typography.bodySmall)
            } else if (log.source.contains("ANONYMOUS_AUTHOR_TRACE")) {
                Text("作者信息已受权限保护。", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            Text("作用范围：${log.scope}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            // Keeps "yyyy-MM-ddTHH:mm" from an ISO-style timestamp and swaps the T for a space,
            // dropping seconds and zone. Shorter strings are shown whole.
            Text(log.createdAt.take(16).replace('T', ' '), color = textSecondary, style = MaterialTheme.typography.labelSmall)
        }
    }
}
