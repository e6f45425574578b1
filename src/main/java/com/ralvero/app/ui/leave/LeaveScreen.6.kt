package com.ralvero.app.ui.leave

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvero.app.ui.theme.textSecondary
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Collects the request fields as plain strings; the only checks are in the submit button's enabled
 * state, so onSubmit receives the times exactly as typed.
 */
@Composable
private fun CreateLeaveDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (
        leaveType: String,
        startTime: String,
        endTime: String,
        reason: String,
        leavesCampus: Boolean,
        contactInfo: String,
    ) -> Unit,
) {
    // remember keeps edits across recompositions; all defaults are computed again whenever the
    // dialog re-enters composition.
    var leaveType by remember { mutableStateOf("SICK") }
    var startTime by remember {
        // Instant.toString yields ISO-8601 in UTC with a trailing Z, the format the help text asks
        // for.
        mutableStateOf(Instant.now().plus(1, ChronoUnit.DAYS).toString())
    }
    // A second Instant.now() call, so the default end falls slightly more than two hours after the
    // default start.
    var endTime by remember {
        mutableStateOf(Instant.now().plus(1, ChronoUnit.DAYS).plus(2, ChronoUnit.HOURS).toString())
    }
    var reason by remember { mutableStateOf("") }
    var leavesCampus by remember { mutableStateOf(false) }
    var contactInfo by remember { mutableStateOf("") }

    // Submit needs at least 2 characters of reason after trimming, yet the untrimmed reason is
    // what gets submitted.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onSubmit(leaveType, startTime, endTime, reason, leavesCampus, contactInfo)
                },
                enabled = !busy && reason.trim().length >= 2 &&
                    startTime.isNotBlank() && endTime.isNotBlank(),
            ) {
                Text("提交")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text("取消")
            }
        },
        title = { Text("发起申请") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                Text("时间使用标准 ISO 格式；课程影响由服务端自动计算。", color = textSecondary)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The first item of each pair is submitted; the second is only the chip label.
                    listOf("SICK" to "病假", "PERSONAL" to "事假", "OFFICIAL" to "公假").forEach { (value, label) ->
                        FilterChip(selected = leaveType == value, onClick = { leaveType = value }, label = { Text(label) })
                    }
                }
                // take(40) silently cuts longer pasted text; a default Instant string is at most
                // 30 characters.
                OutlinedTextField(startTime, { startTime = it.take(40) }, label = { Text("开始时间 ISO") })
                OutlinedTextField(endTime, { endTime = it.take(40) }, label = { Text("结束时间 ISO") })
                OutlinedTextField(reason, { reason = it.take(2000) }, label = { Text("原因") })
                OutlinedTextField(contactInfo, { contactInfo = it.take(160) }, label = { Text("联系方式（可选）") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = leavesCampus, onCheckedChange = { leavesCampus = it })
                    Text("请假期间离校")
                }
            }
        },
    )
}
