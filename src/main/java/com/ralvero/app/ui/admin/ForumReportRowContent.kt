/*
 * Builds the content of one forum-report row on an admin screen: a header with the target type and
 * a status chip, then lines for the reporter, the reason, the target id and the time, then two
 * rows of buttons. Each button only builds a ForumModerationAction and passes it to onAction, so
 * the caller performs the moderation. The second button row depends on targetType.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvero.app.data.remote.RemoteForumReport
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.ui.theme.textTertiary

/**
 * Returns a composable lambda with a ColumnScope receiver instead of drawing directly, so the
 * caller can drop it into any slot that expects ColumnScope content; the lambda captures this
 * report and callback.
 */
internal fun forumReportRowContent(
    report: RemoteForumReport,
    canTraceAuthor: Boolean,
    onAction: (ForumModerationAction) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "${report.targetType} 举报",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            // The empty onClick leaves the chip as a display of the status only.
            AssistChip(onClick = {}, label = { ForumReportChipLabel(report) })
        }
        Text(
            "举报人：${report.reporterDisplayName} · ${report.reporterRole}",
            color = textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // A null reasonDetail shows just the code, so "SPAM" with detail "ads" gives "原因：SPAM ·
        // ads" and with no detail gives "原因：SPAM".
        Text(
            "原因：${report.reasonCode}${report.reasonDetail?.let { " · $it" } ?: ""}",
            style = MaterialTheme.typography.bodySmall,
        )
        Text("对象编号：${report.targetId}", color = textTertiary, style = MaterialTheme.typography.labelSmall)
        // Keeps the first 16 characters, which cuts a yyyy-MM-ddTHH:mm:ss timestamp after the
        // minutes; shorter strings are shown whole.
        Text(report.createdAt.take(16), color = textTertiary, style = MaterialTheme.typography.labelSmall)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The trace button appears only when the caller grants it, and it sends "VIEW" rather
            // than a report status.
            if (canTraceAuthor) {
                // ForumModerationAction is built from positional arguments, so every call here
                // must keep the constructor's argument order.
                FilledTonalButton(
                    onClick = {
                        onAction(
                            ForumModerationAction(
                                "TRACE",
                                report.id,
                                "VIEW",
                                "移动端管理员匿名作者追溯",
                                "将查看该举报对应匿名内容的后台作者提示，并写入审计记录",
                            ),
                        )
                    },
                ) { Text("追溯") }
            }
            // "APPROVED" and "DISMISSED" are the same status strings that ForumReportChipLabel
            // maps to its labels.
            FilledTonalButton(
                onClick = {
                    onAction(
                        ForumModerationAction(
                            "REPORT",
                            report.id,
                            "APPROVED",
                            "移动端管理员确认违规",
                            "将举报标记为属实",
                        ),
                    )
                },
            ) { Text("属实") }
            OutlinedButton(
                onClick = {
                    onAction(
                        ForumModerationAction(
                            "REPORT",
                            report.id,
                            "DISMISSED",
                            "移动端管理员驳回举报",
                            "将举报标记为不处理",
                        ),
                    )
                },
            ) { Text("驳回") }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Exact, case-sensitive match: any other targetType, including an unexpected one, gets
            // the comment buttons.
            if (report.targetType == "POST") {
                OutlinedButton(onClick = { onAction(postAction(report, "HIDE", "隐藏该帖子")) }) { Text("隐藏帖") }
                // The same "LOCK" code is sent whether the post is locked or not, and "PIN" works
                // the same way; the label text calls each a toggle.
                OutlinedButton(onClick = { onAction(postAction(report, "LOCK", "锁定/解锁该帖子")) }) { Text("锁帖") }
                OutlinedButton(onClick = { onAction(postAction(report, "PIN", "置顶/取消置顶该帖子")) }) { Text("置顶") }
                OutlinedButton(onClick = { onAction(postAction(report, "DELETE", "软删除该帖子")) }) { Text("删帖") }
            } else {
                OutlinedButton(onClick = { onAction(commentAction(report, "HIDE", "隐藏该评论")) }) { Text("隐藏评论") }
                OutlinedButton(onClick = { onAction(commentAction(report, "DELETE", "软删除该评论")) }) { Text("删评论") }
            }
        }
    }
}

/** Chip label of a report: its review status. */
@Composable
private fun ForumReportChipLabel(report: RemoteForumReport) {
    // An unmapped status is shown as its raw string, so the chip still shows something for a
    // status not listed here.
    Text(
        when (report.status) {
            "PENDING" -> "待处理"
            "APPROVED" -> "属实"
            "DISMISSED" -> "已驳回"
            else -> report.status
        }
    )
}
