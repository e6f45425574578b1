package com.ralvero.app.ui.student

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvero.app.data.remote.RemoteEvaluationTemplate
import com.ralvero.app.data.remote.RemoteStudentEvaluationCourse
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.ui.theme.textTertiary
import com.ralvero.app.viewmodel.StudentUiState

/**
 * Growth tab: the growth-detail entry and the course evaluations of the current period. A tap on a
 * course chip opens the evaluation form for that course.
 */
@Composable
internal fun GrowthTabContent(
    state: StudentUiState,
    paddingValues: PaddingValues,
    onNavigateToGrowthDetail: () -> Unit,
    onSubmitEvaluation: (String, Map<String, Int>, String?) -> Unit
) {
    val selectedEvaluation = remember { mutableStateOf<RemoteStudentEvaluationCourse?>(null) }
    selectedEvaluation.value?.let { course ->
        EvaluationDialog(
            course = course,
            template = state.evaluationTemplate,
            busy = state.evaluationBusy,
            onDismiss = { selectedEvaluation.value = null },
            onSubmit = { scores, suggestion ->
                onSubmitEvaluation(course.courseId, scores, suggestion)
                selectedEvaluation.value = null
            }
        )
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Card(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                colors = CardDefaults.cardColors(containerColor = cardWhite),
                border = CardDefaults.outlinedCardBorder()
            ) {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("成长档案", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        Text("综合成长分、萌伴成长、每日任务与课堂记录", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    FilledTonalButton(onClick = onNavigateToGrowthDetail) { Text("查看详情") }
                }
            }
        }
        item {
            Text(
                "课程评教 · 待评 ${state.remoteEvaluations.count { !it.evaluated }} 门",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
        }
        state.evaluationMessage?.let { item { Text(it, color = brandGreen, style = MaterialTheme.typography.bodySmall) } }
        if (state.remoteEvaluations.isEmpty()) {
            item { Text("当前没有需要评教的课程", color = textTertiary, style = MaterialTheme.typography.bodySmall) }
        }
        state.remoteEvaluations.forEach { evaluation ->
            item { GrowthTabCourseItem(evaluation, selectedEvaluation) }
        }
        item { Box(Modifier.padding(bottom = 24.dp)) }
    }
}

/**
 * Status chip label: an evaluation still to be done is shown in the alert colour.
 */
@Composable
internal fun AssistChipLabel(statusText: String, isMandatory: Boolean) {
    Text(statusText, color = if (isMandatory) errorRed else successGreen, fontWeight = if (isMandatory) FontWeight.Bold else FontWeight.Normal)
}

/**
 * The evaluation form, built from the template's dimensions and score range. A course already
 * evaluated shows its submitted scores read-only.
 */
@Composable
private fun EvaluationDialog(
    course: RemoteStudentEvaluationCourse,
    template: RemoteEvaluationTemplate,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (Map<String, Int>, String?) -> Unit
) {
    val scores = remember(course.courseId) {
        mutableStateMapOf<String, Int>().apply {
            template.dimensions.forEach { put(it.key, course.evaluationScores[it.key] ?: template.scoreMax) }
        }
    }
    var suggestion by remember(course.courseId) { mutableStateOf(course.suggestion.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("评教 · ${course.courseName}") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("${course.teacherName} · 评分 ${template.scoreMin}-${template.scoreMax} 分", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                if (template.dimensions.isEmpty()) Text("评教模板暂未发布", color = textTertiary, style = MaterialTheme.typography.bodySmall)
                template.dimensions.forEach { dimension ->
                    Column {
                        Text(
                            "${dimension.label}${if (dimension.required) " *" else ""}：${scores[dimension.key] ?: template.scoreMax} 分",
                            style = MaterialTheme.typography.labelMedium
                        )
                        if (dimension.helpText.isNotBlank()) Text(dimension.helpText, color = textTertiary, style = MaterialTheme.typography.labelSmall)
                        Slider(
                            value = (scores[dimension.key] ?: template.scoreMax).toFloat(),
                            onValueChange = { scores[dimension.key] = it.toInt().coerceIn(template.scoreMin, template.scoreMax) },
                            valueRange = template.scoreMin.toFloat()..template.scoreMax.toFloat(),
                            steps = (template.scoreMax - template.scoreMin - 1).coerceAtLeast(0),
                            enabled = !course.evaluated
                        )
                    }
                }
                OutlinedTextField(
                    value = suggestion,
                    onValueChange = { suggestion = it.take(template.suggestionMaxLength) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("建议（选填，≤${template.suggestionMaxLength} 字）") },
                    minLines = 3,
                    enabled = !course.evaluated
                )
                if (course.evaluated) Text("该课程已完成评教", color = successGreen, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            if (!course.evaluated) {
                Button(
                    onClick = { onSubmit(scores.toMap(), suggestion.trim().ifBlank { null }) },
                    enabled = !busy && template.dimensions.isNotEmpty()
                ) { Text(if (busy) "提交中…" else "提交评教") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}
