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
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.textSecondary

/**
 * A report row in its earlier form: header, reporter and reason, and one full-width button per
 * moderation step by target type, hidden once the report is resolved. The page renders the public
 * ForumReportRow (card body forumReportRowContent).
 */
@Composable
private fun ForumReportActionRow(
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
            Text("#${report.id.take(8)} · ${report.targetType} · ${report.targetId.take(8)}", fontWeight = FontWeight.Bold)
            Text("举报人：${report.reporterDisplayName}")
            Text("原因：${report.reasonCode}")
            // The reporter's detail line is drawn only when the report carries one.
            report.reasonDetail?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (resolved) {
                Text("处理状态：${report.status}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // Moderation buttons appear only while a report is open. A resolved report shows its
            // status instead.
            if (!resolved) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    when (report.targetType) {
                        "POST" -> {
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
                        else -> {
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

/**
 * Target type is fixed to "POST" and the id comes from the report. The reason carries a fixed
 * prefix for the record, and the bare description is what the user sees. Keeping the post visible
 * dismisses the report itself.
 */
private fun RemoteForumReport.postAction(action: String, description: String): ForumModerationAction = ForumModerationAction(
    kind = if (action == "保持可见") "REPORT" else "POST",
    targetId = if (action == "保持可见") id else targetId,
    action = moderationCode(action),
    reason = "移动端管理员内容审核：$description",
    description = description
)

/**
 * Same shape as postAction but with "COMMENT". Keep the two in step so both kinds of report
 * produce the same action fields.
 */
private fun RemoteForumReport.commentAction(action: String, description: String): ForumModerationAction = ForumModerationAction(
    kind = if (action == "保持可见") "REPORT" else "COMMENT",
    targetId = if (action == "保持可见") id else targetId,
    action = moderationCode(action),
    reason = "移动端管理员内容审核：$description",
    description = description
)

/** The action codes for the earlier row's step names: a dismissed report, or HIDE / LOCK / DELETE. */
private fun moderationCode(action: String): String = when (action) {
    "保持可见" -> "DISMISSED"
    "隐藏帖子", "隐藏评论" -> "HIDE"
    "锁定帖子" -> "LOCK"
    else -> "DELETE"
}
