package com.ralvero.app.ui.leave

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteLeaveApprovalOpinion
import com.ralvero.app.data.remote.RemoteLeaveDetail
import com.ralvero.app.data.remote.RemoteLeaveRequest
import com.ralvero.app.ui.theme.TextSecondary

// Maps a leave detail to a list request; a missing reason becomes an empty string.
private fun RemoteLeaveDetail.toLeaveRequest(): RemoteLeaveRequest = RemoteLeaveRequest(
    id = id,
    leaveType = leaveType,
    startsAt = startsAt,
    endsAt = endsAt,
    status = status,
    version = version,
    reason = reason.orEmpty(),
    studentName = studentName,
    studentNumber = studentNumber
)

@Composable
private fun DetailRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        // The fixed 88.dp width lines values up across rows; the full-width colon matches the
        // Chinese labels.
        Text(
            text = "$label：",
            color = TextSecondary,
            modifier = Modifier.width(88.dp)
        )
        // weight(1f) gives the value the width left after the label, so long values wrap instead
        // of pushing past the row.
        Text(
            text = value,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Unknown action codes fall back to the raw code, so an action without a label still shows as its
 * code rather than blank.
 */
private fun actionLabel(action: String): String = when (action) {
    "SUBMIT" -> "提交"
    "APPROVE" -> "批准"
    "SUPPLEMENT" -> "补充材料"
    "REQUEST_SUPPLEMENT" -> "要求补充"
    "REJECT" -> "驳回"
    "REVOKE" -> "撤销"
    "WITHDRAW" -> "撤回"
    "REQUEST_CANCELLATION" -> "申请取消"
    "CANCEL" -> "取消确认"
    else -> action
}

@Composable
private fun ApprovalOpinionRow(opinion: RemoteLeaveApprovalOpinion) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                text = "${actionLabel(opinion.action)} · ${statusLabel(opinion.toStatus)}",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = opinion.opinion?.takeIf { it.isNotBlank() } ?: "（无意见）",
                style = MaterialTheme.typography.bodySmall
            )
            // createdAt is shown exactly as received, with no formatting.
            Text(
                text = opinion.createdAt,
                style = MaterialTheme.typography.labelSmall,
                color = TextSecondary
            )
        }
    }
}
