package com.ralvero.app.ui.leave

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteLeaveRequest
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.textSecondary

/*
 * Draws one leave request as a card: the student's name and class, a chip, the dates
 * and the reason, followed by the buttons that fit the viewer's role and the
 * request's status.
 */
@Composable
private fun LeaveCard(
    request: RemoteLeaveRequest,
    studentMode: Boolean,
    onSubmit: () -> Unit,
    onWithdraw: () -> Unit,
    onCancel: () -> Unit,
    onReview: () -> Unit,
    onDetail: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.CheckCircle, null, tint = brandGreen)
                Spacer(Modifier.width(8.dp))
                // Weight 1 takes the spare width and pushes the chip to the row's end.
                Column(Modifier.weight(1f)) {
                    // With a blank student name the leave type becomes the title, so the chip
                    // beside it shows the same label twice.
                    Text(request.studentName.ifBlank { leaveTypeLabel(request.leaveType) }, fontWeight = FontWeight.Bold)
                    // The number and class line only appears when a name is present, e.g.
                    // "20230101 · 3班".
                    if (request.studentName.isNotBlank()) Text("${request.studentNumber} · ${request.className}", color = textSecondary)
                }
                AssistChip(onClick = {}, label = { Text(leaveTypeLabel(request.leaveType)) })
            }
            Text("${request.startsAt} — ${request.endsAt}", style = MaterialTheme.typography.bodySmall)
            // The reason text is shown to students only.
            if (studentMode && request.reason.isNotBlank()) Text(request.reason)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Details stay available for every role and status.
                TextButton(onClick = onDetail) { Text("详情") }
                if (studentMode && request.status == "DRAFT") Button(onClick = onSubmit) { Text("提交") }
                if (studentMode && request.status == "PENDING_APPROVAL") OutlinedButton(onClick = onWithdraw) { Text("撤回") }
                // Cancelling is offered both before the leave starts and while it is under way.
                if (studentMode && request.status in listOf("APPROVED_PENDING_START", "ON_LEAVE")) {
                    OutlinedButton(onClick = onCancel) { Text("取消") }
                }
                // Non-student viewers review both new requests and requests to cancel an approved
                // leave, so one button covers both statuses.
                if (!studentMode && request.status in listOf("PENDING_APPROVAL", "CANCELLATION_PENDING")) {
                    Button(onClick = onReview) { Text("审批") }
                }
            }
        }
    }
}
