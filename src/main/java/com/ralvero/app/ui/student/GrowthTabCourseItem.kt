/*
 * Renders one course-evaluation row in a lazy list, with the course name, code, teacher and
 * deadline on the left and a chip on the right. Tapping the chip writes this evaluation into the
 * caller-owned selectedEvaluation state, which is how the row reports a selection outward.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvero.app.data.remote.RemoteStudentEvaluationCourse
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.ui.theme.textTertiary

@Composable
internal fun LazyItemScope.GrowthTabCourseItem(
    evaluation: RemoteStudentEvaluationCourse,
    selectedEvaluation: MutableState<RemoteStudentEvaluationCourse?>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text column all the width the chip leaves, so long course names
            // wrap instead of pushing the chip off the row.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(evaluation.courseName, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Text(
                    "${evaluation.courseCode} · ${evaluation.teacherName}",
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary
                )
                // An empty or whitespace-only deadline shows a fallback saying the deadline
                // follows the evaluation-period settings.
                Text(
                    "截止：${evaluation.deadlineAt.ifBlank { "以评教期设置为准" }}",
                    style = MaterialTheme.typography.labelSmall,
                    color = textTertiary
                )
            }
            // The click sets the selection whether or not the course is evaluated. The label reads
            // "已评教" (evaluated) or "去评教" (go evaluate), and the second argument is true only for
            // courses not yet evaluated.
            AssistChip(
                onClick = { selectedEvaluation.value = evaluation },
                label = { AssistChipLabel(if (evaluation.evaluated) "已评教" else "去评教", !evaluation.evaluated) }
            )
        }
    }
}
