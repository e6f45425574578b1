package com.ralvero.app.ui.leave

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteLeaveRequest

/**
 * onSubmit gets "approve" or "reject" and the opinion as typed, not trimmed.
 */
@Composable
private fun ReviewLeaveDialog(
    request: RemoteLeaveRequest,
    initialReject: Boolean = false,
    onDismiss: () -> Unit,
    onSubmit: (String, String) -> Unit
) {
    var opinion by remember { mutableStateOf("") }
    // Rejecting resets to initialReject whenever the request id or initialReject changes. The
    // opinion text has no keys, so it carries over.
    var rejecting by remember(request.id, initialReject) { mutableStateOf(initialReject) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (rejecting) "驳回请假" else "确认批准请假") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${request.studentName} · ${request.startsAt} — ${request.endsAt}")
                // take(200) cuts longer input, including pastes, to 200 characters, so the counter
                // never goes past 200/200.
                OutlinedTextField(
                    value = opinion,
                    onValueChange = { opinion = it.take(200) },
                    label = { Text(if (rejecting) "驳回原因（必填）" else "审核意见（可选）") },
                    supportingText = {
                        Text(
                            if (rejecting) "说明驳回原因，最多 200 字。（${opinion.length}/200）"
                            else "如需留言可填写，最多 200 字。（${opinion.length}/200）"
                        )
                    }
                )
                // Switching between approve and reject keeps the typed text, which then follows
                // the rules of the new mode.
                TextButton(onClick = { rejecting = !rejecting }) {
                    Text(if (rejecting) "改为批准此请假" else "改为驳回此请假")
                }
            }
        },
        confirmButton = {
            // A rejection needs a non-blank reason of at most 200 characters.
            val canSubmit = if (rejecting) opinion.trim().length in 1..200 else true
            Button(
                onClick = { onSubmit(if (rejecting) "reject" else "approve", opinion) },
                enabled = canSubmit
            ) { Text(if (rejecting) "提交驳回" else "提交批准") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
