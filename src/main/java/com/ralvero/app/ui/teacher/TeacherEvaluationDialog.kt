/*
 * Shows a dialog where a teacher scores one student on four dimensions, adds an optional comment
 * and submits a daily or monthly evaluation. The view model loads the student's evaluations, and
 * its collected state drives the loading, submitting, message, error and list display. Form values
 * live in local remembered state. Choosing an existing item copies its values into the form and
 * sets selectedEditId, which is sent as evaluationIdToUpdate. The submit button stays disabled
 * while loading or submitting. It is also disabled while a monthly evaluation lacks a valid
 * period, and dismissal is blocked during submission.
 */
package com.ralvero.app.ui.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.compose.runtime.collectAsState
import com.ralvero.app.ui.theme.CardWhite
import com.ralvero.app.ui.theme.SuccessGreen
import com.ralvero.app.ui.theme.ErrorRed
import com.ralvero.app.ui.theme.TextSecondary
import com.ralvero.app.ui.theme.TextTertiary
import com.ralvero.app.viewmodel.TeacherEvaluationViewModel
import kotlin.ranges.coerceIn
import kotlin.text.take

/**
 * The view model defaults to a Hilt-provided instance, so callers normally pass only the student
 * and a dismiss callback.
 */
@Composable
fun TeacherEvaluationDialog(
    studentUserId: String,
    studentName: String,
    onDismiss: () -> Unit,
    viewModel: TeacherEvaluationViewModel = hiltViewModel()
) {
    // Reading state through `by` makes the dialog recompose on every new emission from the view
    // model's state flow.
    val state by viewModel.state.collectAsState()
    // Only "DAILY" and "MONTHLY" are assigned here, and the same strings are compared against each
    // loaded item's evaluationType.
    var evaluationType by remember { mutableStateOf("DAILY") }
    // Kept even after switching back to daily, but it is sent only for monthly evaluations; daily
    // submits pass null.
    var periodKey by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    // Null means the next submit creates a new evaluation; a non-null id makes the submit revise
    // that evaluation instead.
    var selectedEditId by remember { mutableStateOf<String?>(null) }

    // These keys must match the keys in values and in each item's dimensions, or a loaded edit
    // would not move the matching slider.
    val dims = listOf(
        "overall" to "整体表现",
        "attitude" to "学习态度",
        "learning" to "学习效果",
        "discipline" to "课堂纪律"
    )

    // Every dimension starts at 4. A state map is used so that a change to one entry recomposes
    // the label and slider that read it.
    val values = remember {
        mutableStateMapOf(
            "overall" to 4, "attitude" to 4, "learning" to 4, "discipline" to 4
        )
    }

    // Keyed on studentUserId, so loading runs once per student and is not repeated on ordinary
    // recomposition.
    LaunchedEffect(studentUserId) { viewModel.load(studentUserId) }

    // Outside taps and back presses do nothing while a submit is in flight; the close button is
    // disabled for the same condition.
    AlertDialog(
        onDismissRequest = { if (!state.submitting) onDismiss() },
        title = { Text("评价学生 · $studentName") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = evaluationType == "DAILY",
                        onClick = { evaluationType = "DAILY"; selectedEditId = null },
                        label = { Text("日常") }
                    )
                    FilterChip(
                        selected = evaluationType == "MONTHLY",
                        onClick = { evaluationType = "MONTHLY"; selectedEditId = null },
                        label = { Text("月度") }
                    )
                }

                if (evaluationType == "MONTHLY") {
                    // Submission stays disabled until this text matches exactly four digits, a
                    // hyphen and two digits.
                    OutlinedTextField(
                        value = periodKey,
                        onValueChange = { periodKey = it.take(7) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("月份") },
                        singleLine = true
                    )
                }

                // The hint switches to an edit-mode notice whenever an existing evaluation has
                // been loaded for revision.
                Text(
                    text = if (selectedEditId == null) "选择维度（1-5 分），总分由服务端计算。" else "正在修改，保存后将产生新版本。",
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )

                dims.forEach { (key, label) ->
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(
                            text = "$label：${values[key] ?: 4} 分",
                            style = MaterialTheme.typography.labelMedium
                        )
                        // With steps = 3 over 1f..5f the slider has five stops. Dragging to 3.0f
                        // stores 3, and coerceIn keeps any value within 1 to 5.
                        Slider(
                            value = (values[key] ?: 4).toFloat(),
                            onValueChange = { values[key] = it.toInt().coerceIn(1, 5) },
                            valueRange = 1f..5f,
                            steps = 3
                        )
                    }
                }

                // Longer input, including pasted text, is truncated to the first 1000 characters.
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it.take(1000) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("评语（选填，≤1000 字）") },
                    minLines = 3
                )

                // Message and error are independent, so both lines can appear together.
                state.message?.let { Text(it, color = SuccessGreen, style = MaterialTheme.typography.bodySmall) }
                state.error?.let { Text(it, color = ErrorRed, style = MaterialTheme.typography.bodySmall) }

                // The empty notice appears only after loading finishes. If every item is inactive,
                // neither this notice nor any card is shown.
                if (!state.isLoading && state.items.isEmpty()) {
                    Text("暂无评价记录", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                }
                // Only ACTIVE items are shown, and at most the first 20 in the order the state
                // provides them.
                state.items.filter { it.status == "ACTIVE" }.take(20).forEach { item ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = CardWhite),
                        border = CardDefaults.outlinedCardBorder()
                    ) {
                        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = if (item.evaluationType == "MONTHLY")
                                        "月度 · ${item.periodKey ?: "-"}" else "日常",
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.weight(1f)
                                )
                                // The total comes from the loaded item; the sliders here never
                                // compute it.
                                Text("${item.totalScore} 分 · v${item.revisionNo}", color = TextSecondary,
                                    style = MaterialTheme.typography.labelSmall)
                            }
                            if (!item.comment.isNullOrBlank()) {
                                Text(item.comment, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                            }
                            Row {
                                // Shows only the first 16 characters of createdAt, or the whole
                                // string if it is shorter.
                                Text("规则 v${item.ruleVersion} · ${item.createdAt.take(16)}",
                                    color = TextTertiary, style = MaterialTheme.typography.labelSmall)
                                Spacer(Modifier.weight(1f))
                                // Copies every dimension entry from the item into values,
                                // including keys not listed in dims. These extra keys are then
                                // sent by values.toMap() on submit.
                                TextButton(
                                    onClick = {
                                        selectedEditId = item.id
                                        item.dimensions.forEach { (k, v) -> values[k] = v }
                                        comment = item.comment ?: ""
                                        evaluationType = item.evaluationType
                                        periodKey = item.periodKey ?: ""
                                    },
                                    enabled = !state.submitting
                                ) { Text("重新编辑") }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            val enabled = !state.submitting &&
                (evaluationType != "MONTHLY" || periodKey.matches(Regex("^\\d{4}-\\d{2}$"))) &&
                !state.isLoading
            Button(
                onClick = {
                    viewModel.submit(
                        studentUserId = studentUserId,
                        evaluationType = evaluationType,
                        periodKey = if (evaluationType == "MONTHLY") periodKey else null,
                        dimensions = values.toMap(),
                        comment = comment,
                        evaluationIdToUpdate = selectedEditId
                    ) { }
                },
                enabled = enabled
            ) {
                // While submitting, a small spinner precedes the label, and the button is also
                // disabled at the same time.
                if (state.submitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = CardWhite,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(6.dp))
                }
                // The label follows edit mode, which matches whether evaluationIdToUpdate is null
                // on submit.
                Text(if (selectedEditId == null) "提交评价" else "保存修改")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !state.submitting) { Text("关闭") }
        }
    )
}
