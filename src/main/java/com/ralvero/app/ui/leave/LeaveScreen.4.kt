package com.ralvero.app.ui.leave

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.app.data.remote.RemoteLeaveApprovalOpinion
import com.ralvero.app.data.remote.RemoteLeaveDetail

// Leave detail dialog: review actions in a row, and a body that shows a progress
// indicator while loading or the detail sections otherwise.
@Composable
private fun LeaveDetailDialog(
    detail: RemoteLeaveDetail,
    loading: Boolean,
    canReview: Boolean,
    onDismiss: () -> Unit,
    onReview: (Boolean) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Review buttons appear only when canReview is set and the status is one of these
                // two. In every other case the only button is close, though tapping outside still
                // dismisses.
                if (canReview && detail.status in listOf("PENDING_APPROVAL", "CANCELLATION_PENDING")) {
                    OutlinedButton(onClick = { onReview(true) }) { Text("不同意") }
                    Button(onClick = { onReview(false) }) { Text("同意") }
                } else {
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
            }
        },
        title = { Text("请假单详情") },
        text = {
            if (loading) {
                // While loading, the spinner replaces every section, so stale detail fields are
                // not shown.
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // The 420dp height cap keeps long opinion lists scrolling inside the dialog
                // instead of growing it without bound.
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.heightIn(max = 420.dp),
                ) {
                    item { LeaveDetailRow("状态", detail.statusLabel) }
                    item { LeaveDetailRow("申请人", detail.applicantName) }
                    item { LeaveDetailRow("手机号", detail.applicantPhone) }
                    item { LeaveDetailRow("类型", detail.leaveTypeLabel) }
                    item { LeaveDetailRow("开始", formatDateTimeValue(detail.startAt)) }
                    item { LeaveDetailRow("结束", formatDateTimeValue(detail.endAt)) }
                    item { LeaveDetailRow("时长", "${detail.durationHours} 小时") }
                    item { LeaveDetailRow("当前审批人", detail.currentApproverName) }
                    item { LeaveDetailRow("默认值班老板", detail.originalDutyBossNames.joinToString(" / ")) }
                    item { LeaveDetailRow("实际值班老板", detail.currentDutyBossNames.joinToString(" / ")) }
                    item { LeaveDetailRow("原因", detail.reason) }
                    // The heading appears only when there is at least one opinion, so an empty
                    // list adds nothing.
                    if (detail.approvalOpinions.isNotEmpty()) {
                        item { Text("审批意见", fontWeight = FontWeight.SemiBold, fontSize = 13.sp) }
                    }
                    // Keys must be unique, or LazyColumn throws at runtime. Two opinions with the
                    // same createdAt and requestVersion would collide.
                    items(detail.approvalOpinions, key = { "op-${it.createdAt}-${it.requestVersion}" }) { op ->
                        LeaveApprovalOpinionItem(op)
                    }
                }
            }
        },
    )
}

@Composable
private fun LeaveDetailRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text("$label:", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(end = 6.dp))
        // Blank values render as a dash. This includes an empty duty-boss list, because
        // joinToString on an empty list gives "".
        Text(value.ifBlank { "—" })
    }
}

@Composable
private fun LeaveApprovalOpinionItem(opinion: RemoteLeaveApprovalOpinion) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = UiColors.SectionBkColor)) {
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // When the actor name is blank, the raw actor user id is shown instead.
            Text(opinion.actorUserName.ifBlank { opinion.actorUserId }, fontWeight = FontWeight.SemiBold)
            Text("${opinion.fromUserName} -> ${opinion.toUserName}", color = TextSub)
            if (opinion.opinion.isNotBlank()) Text("意见：${opinion.opinion}")
            // The replacement line is omitted when there are no user ids.
            opinion.dutyReplacementUserIds.takeIf { it.isNotEmpty() }?.let {
                Text("替班明细：${it.joinToString(" / ")}", color = TextSub)
            }
        }
    }
}
