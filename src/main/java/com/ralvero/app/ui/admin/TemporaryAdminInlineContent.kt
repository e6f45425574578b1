/*
 * An admin panel for temporary administrators, gated by the caller's role string. Permitted roles
 * get a grant form, up to 50 grant records and up to 20 log lines, all read from
 * AdminWorkspaceUiState. Every other role gets only a notice line. Each edit of the account field
 * triggers a candidate search in OperationsViewModel, and the grant button reads the resulting
 * candidates back from state. Record buttons only store a (grant, action) pair. That pair opens a
 * confirmation dialog whose confirm button makes the view-model call and clears the pair. Every
 * Button and OutlinedButton here is disabled while state.isLoading is true.
 */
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
 * FlowRow and FilterChip need these opt-ins.
 *
 * The temporary-admin section in its earlier inline form: the grant form by account, the grant records and
 * their confirmation dialog. The typed account is looked up among the staff candidates, and the
 * grant goes to the one candidate found. The page renders TemporaryAdminContent (form in
 * TemporaryAdminContentColumn, records in TemporaryAdminGrantList).
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun TemporaryAdminInlineContent(
    state: AdminWorkspaceUiState,
    currentRole: String,
    operationsViewModel: OperationsViewModel
) {
    // Form values live in remembered composition state. They are created before the role check, so
    // they exist even when the panel returns early.
    var targetAccount by remember { mutableStateOf("") }
    var remark by remember { mutableStateOf("") }
    // The activity name, the expiry of "24" hours and the role code TEMP_COLLEGE_ADMIN are
    // prefilled. The role code is free text and is sent as typed, without any check in this
    // function.
    var activityName by remember { mutableStateOf("校园活动协管") }
    var expiryHours by remember { mutableStateOf("24") }
    var roleCode by remember { mutableStateOf("TEMP_COLLEGE_ADMIN") }
    // Starts with FORUM_MODERATE selected, and the success callback of a grant restores this same
    // one-element set.
    var selectedPermissions by remember { mutableStateOf(setOf("FORUM_MODERATE")) }
    // Null means no dialog is shown. A record button sets the grant together with ENABLE, DISABLE
    // or DELETE.
    var pendingAction by remember { mutableStateOf<Pair<com.ralvero.app.data.remote.RemoteTemporaryAdminGrant, String>?>(null) }
    // Code-to-label pairs in chip display order. The same list maps a grant's stored permission
    // scopes back to readable labels further down.
    val permissionOptions = listOf(
        "FORUM_MODERATE" to "论坛审核",
        "NOTIFICATION_PUBLISH" to "通知发布",
        "STUDENT_PROFILE_REVIEW" to "档案审核",
        "ACTIVITY_MANAGE" to "活动管理",
        "COMPETITION_MANAGE" to "竞赛管理",
        "DATA_ENTRY" to "数据录入"
    )
    // Only these two exact strings pass. Any other value, including a blank one or one with
    // different casing, shows the notice and returns before the form or records are drawn.
    val canGrant = currentRole == "PLATFORM_ADMIN" || currentRole == "SCHOOL_ADMIN"
    if (!canGrant) {
        EmptyAdminLine("仅超级管理员和学校管理员可添加或收回临时管理员。")
        return
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF4FC)),
        border = CardDefaults.outlinedCardBorder(false)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Text("添加临时管理员", fontWeight = FontWeight.Bold)
            // Every keystroke, including clearing the field, calls searchTemporaryAdminCandidates
            // with the new text. Refreshing temporaryAdminCandidates in state is left to the view
            // model.
            OutlinedTextField(
                targetAccount,
                { targetAccount = it; operationsViewModel.searchTemporaryAdminCandidates(it) },
                label = { Text("用户邮箱或学号") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(remark, { remark = it }, label = { Text("备注，可不填") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(activityName, { activityName = it }, label = { Text("临时岗位 / 协管事项") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(roleCode, { roleCode = it }, label = { Text("基础临时角色") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Non-digits are stripped while typing, so "2a4" becomes "24". An empty field or a
            // value past Int range, such as "99999999999", fails toIntOrNull at grant time and
            // falls back to 24, while "0" is sent as 0.
            OutlinedTextField(
                expiryHours,
                { expiryHours = it.filter(Char::isDigit) },
                label = { Text("有效小时") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip toggles its code in or out of the set. All six can be deselected,
                // which sends an empty permission list.
                permissionOptions.forEach { (code, name) ->
                    FilterChip(
                        label = { Text(name) },
                        selected = code in selectedPermissions,
                        onClick = {
                            selectedPermissions = if (code in selectedPermissions) selectedPermissions - code else selectedPermissions + code
                        }
                    )
                }
            }
            // The button needs a non-blank account and exactly one candidate, which is the
            // condition single() needs in order not to throw. The id sent is that candidate's id,
            // not the typed account text.
            Button(
                enabled = !state.isLoading && targetAccount.isNotBlank() && state.temporaryAdminCandidates.size == 1,
                onClick = {
                    operationsViewModel.grantTemporaryAdmin(
                        targetAccount = state.temporaryAdminCandidates.single().id,
                        remark = remark,
                        activityName = activityName,
                        permissions = selectedPermissions.toList(),
                        expiryHours = expiryHours.toIntOrNull() ?: 24,
                        assignedRoleCode = roleCode
                    ) {
                        // Only the account, remark and permissions are reset, and only once the
                        // grant succeeded. Activity name, role code and expiry hours stay as typed
                        // for the next grant.
                        targetAccount = ""
                        remark = ""
                        selectedPermissions = setOf("FORUM_MODERATE")
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.PersonAdd, null)
                Spacer(Modifier.width(8.dp))
                Text("授权临时管理员")
            }
        }
    }

    Spacer(Modifier.height(12.dp))
    Text("授权记录", fontWeight = FontWeight.Bold)
    // When records exist, only the first 50 in state order are drawn, with forEach rather than a
    // lazy list, so all of them are composed at once.
    if (state.temporaryAdminGrants.isEmpty()) EmptyAdminLine("暂无临时管理员")
    state.temporaryAdminGrants.take(50).forEach { grant ->
        Card(modifier = Modifier.fillMaxWidth(), border = CardDefaults.outlinedCardBorder(false)) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusPill(grant.status)
                    Spacer(Modifier.width(8.dp))
                    // The title falls back to the user id when the display name is blank, and
                    // weight(1f) gives the name the row width left after the status pill.
                    Text(grant.displayName.ifBlank { grant.targetUserId }, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                }
                Text(grant.targetUserId, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                if (grant.label.isNotBlank()) Text(grant.label)
                if (grant.tags.isNotEmpty()) Text("标签：${grant.tags.joinToString("、")}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                // A blank expiresAt is shown with the fallback text.
                Text("角色：${grant.grantedRole} · 到期：${grant.expiresAt.ifBlank { "未设置" }}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                if (grant.permissionScopes.isNotEmpty()) {
                    // Each scope code is shown by its chip label when it is known and by the raw
                    // code otherwise. For example, ["FORUM_MODERATE", "X"] shows as "论坛审核 / X".
                    Text(grant.permissionScopes.joinToString(" / ") { permissionOptions.firstOrNull { option -> option.first == it }?.second ?: it }, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A DISABLED grant offers enable, and any other status offers disable, which
                    // is itself greyed out for EXPIRED. Delete is offered for every status. None
                    // of these buttons calls the view model directly.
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
    // Logs are capped at 20 lines, each showing operator, action and creation time joined by " ·
    // ".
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
        // Outside taps and back presses are ignored while loading, so the dialog stays open during
        // a request. Confirm clears pendingAction right after issuing the call, without waiting
        // for its result.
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

/**
 * The grant call of the inline form, sent through createTemporaryAdmin: targetAccount carries the
 * id of the candidate found for the typed account, the activity name is the grant's label. A grant
 * has no remark, so the remark is not sent.
 */
private fun OperationsViewModel.grantTemporaryAdmin(
    targetAccount: String,
    remark: String,
    activityName: String,
    permissions: List<String>,
    expiryHours: Int,
    assignedRoleCode: String,
    onGranted: () -> Unit,
) = createTemporaryAdmin(
    targetUserId = targetAccount,
    grantedRole = assignedRoleCode,
    label = activityName,
    durationHours = expiryHours,
    permissionScopes = permissions,
    onGranted = onGranted,
)
