package com.ralvero.app.ui.leave

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteLeaveApprovalOpinion
import com.ralvero.app.data.remote.RemoteLeaveDetail
import com.ralvero.app.ui.theme.cardSurface
import com.ralvero.app.ui.theme.textSecondary

/**
 * The detail dialog's rows as they first stood, with raw codes and their own opinion card.
 * LeaveDetailDialog now shows DetailRow rows with labels and ApprovalOpinionRow cards.
 */
private fun LazyListScope.leaveDetailRows(detail: RemoteLeaveDetail) {
    item { LeaveDetailRow("状态", detail.status) }
    item { LeaveDetailRow("申请人", detail.studentName) }
    item { LeaveDetailRow("手机号", detail.emergencyContact.orEmpty()) }
    item { LeaveDetailRow("类型", detail.leaveType) }
    item { LeaveDetailRow("开始", detail.startsAt) }
    item { LeaveDetailRow("结束", detail.endsAt) }
    item { LeaveDetailRow("原因", detail.reason.orEmpty()) }
    items(detail.approvalOpinions, key = { "op-${it.createdAt}-${it.requestVersion}" }) { op ->
        LeaveApprovalOpinionItem(op)
    }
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
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = cardSurface)) {
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(opinion.action, fontWeight = FontWeight.SemiBold)
            Text("${opinion.fromStatus} -> ${opinion.toStatus}", color = textSecondary)
            if (!opinion.opinion.isNullOrBlank()) Text("意见：${opinion.opinion}")
        }
    }
}
