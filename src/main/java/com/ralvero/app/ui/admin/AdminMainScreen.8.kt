package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteAdminUser
import com.ralvero.app.data.remote.RemoteForumReport
import com.ralvero.app.data.remote.RemoteForumTargetType
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.textSecondary

@Composable
fun ForumReportRow(
    report: RemoteForumReport,
    resolved: Boolean,
    onAction: (ForumModerationAction) -> Unit
) {
    Card(
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(false),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Ids are cut to their first 8 characters for the header. Shorter ids are shown whole.
            Text("#${report.id.take(8)} · ${report.targetType.name} · ${report.targetId.take(8)}", fontWeight = FontWeight.Bold)
            Text("举报人：${report.reporterUserId}")
            Text("原因：${report.reason}")
            // The snapshot line is drawn only when the report carries one.
            report.snapshot?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (resolved && !report.resolutionNote.isNullOrBlank()) {
                Text("处理说明：${report.resolutionNote}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // Moderation buttons appear only while a report is open. A resolved report shows its
            // resolution note instead, and only when that note is non-blank.
            if (!resolved) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    when (report.targetType) {
                        RemoteForumTargetType.POST -> {
                            TextButton(
                                onClick = { onAction(report.postAction("保持可见", "忽略举报")) },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("忽略举报") }
                            TextButton(
                                onClick = { onAction(report.postAction("删除帖子", "确认违规并删除")) },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("确认违规并删除") }
                            TextButton(
                                onClick = { onAction(report.postAction("隐藏帖子", "隐藏可疑内容")) },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("隐藏可疑内容") }
                            TextButton(
                                onClick = { onAction(report.postAction("锁定帖子", "锁定讨论")) },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("锁定讨论") }
                            // Sends the same "删除帖子" action as the confirm-and-delete button above.
                            // Only the reason and the user-visible description differ.
                            TextButton(
                                onClick = { onAction(report.postAction("删除帖子", "删除违规内容")) },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("删除违规内容") }
                        }
                        RemoteForumTargetType.COMMENT -> {
                            TextButton(
                                onClick = { onAction(report.commentAction("保持可见", "忽略举报")) },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("忽略举报") }
                            TextButton(
                                onClick = { onAction(report.commentAction("隐藏评论", "隐藏可疑评论")) },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("隐藏可疑评论") }
                            // Sends the same "隐藏评论" action as the button above. Only the wording
                            // recorded and shown to the user changes.
                            TextButton(
                                onClick = { onAction(report.commentAction("隐藏评论", "隐藏违规评论")) },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("隐藏违规评论") }
                            TextButton(
                                onClick = { onAction(report.commentAction("删除评论", "删除违规评论")) },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("确认违规并删除") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun UserRow(user: RemoteAdminUser, onAction: (String) -> Unit) {
    Card(
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(false),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            Modifier.padding(14.dp), 
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the text column take the remaining width so the button keeps its
            // natural size.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(user.name, fontWeight = FontWeight.Bold)
                Text("${user.department} · ${user.collegeAffiliation} · ${user.role}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                Text("${if (user.isDisabled) "已禁用" else "正常"} · 删除 ${if (user.isSoftDeleted) "已删除" else "可用"} · 星期 ${user.dailyAppearance.weekday}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                Text(user.permissionHint, color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // Only the user id is passed back, so the caller decides whether to disable or enable.
            // The label reflects the current isDisabled state.
            TextButton(onClick = { onAction(user.id) }) {
                Text(if (user.isDisabled) "启用" else "禁用")
            }
        }
    }
}

@Composable
fun EmptyAdminLine(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        color = textSecondary,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Values of 4 characters or fewer become a fixed "****", revealing nothing. Longer ones keep 2
 * characters at each end, e.g. "abcdefgh" becomes "ab****gh".
 */
private fun maskIdentity(value: String): String {
    if (value.length <= 4) return "****"
    return "${value.take(2)}****${value.takeLast(2)}"
}

/**
 * Matching is case-sensitive. Unknown actions are shown as given.
 */
private fun reviewActionLabel(action: String): String = when (action) {
    "APPROVE" -> "审核通过"
    "REJECT" -> "驳回审核"
    "REVOKE" -> "撤销认证"
    else -> action
}

/**
 * Matching ignores case. Any unrecognised source falls back to a generic label.
 */
private fun auditSourceLabel(source: String): String = when (source.uppercase()) {
    "AUTH" -> "账号与安全"
    "EVALUATION" -> "评价管理"
    "FORUM" -> "论坛审核"
    else -> "系统记录"
}

/**
 * Matching ignores case. An unknown non-blank role is shown as given, and a blank one gets a
 * fallback label.
 */
private fun roleLabel(role: String): String = when (role.uppercase()) {
    "STUDENT" -> "学生"
    "TEACHER" -> "教师"
    "COLLEGE_ADMIN" -> "学院管理员"
    "SCHOOL_ADMIN" -> "学校管理员"
    "PLATFORM_ADMIN" -> "超级管理员"
    else -> role.ifBlank { "系统" }
}

/**
 * Ids of 12 characters or fewer are returned unchanged. A 16-character "0123456789abcdef" becomes
 * "012345…cdef".
 */
private fun shortenId(value: String): String {
    if (value.length <= 12) return value
    return "${value.take(6)}…${value.takeLast(4)}"
}

/**
 * Target type is fixed to "POST" and the id comes from the report. The reason carries a fixed
 * prefix for the record, and the bare description is what the user sees.
 */
private fun RemoteForumReport.postAction(action: String, description: String): ForumModerationAction = ForumModerationAction(
    targetType = "POST",
    targetId = targetId,
    action = action,
    reason = "移动端管理员内容审核：$description",
    userVisibleDescription = description
)

/**
 * Same shape as postAction but with "COMMENT". Keep the two in step so both kinds of report
 * produce the same action fields.
 */
private fun RemoteForumReport.commentAction(action: String, description: String): ForumModerationAction = ForumModerationAction(
    targetType = "COMMENT",
    targetId = targetId,
    action = action,
    reason = "移动端管理员内容审核：$description",
    userVisibleDescription = description
)
