/*
 * Renders an admin form for drafting a rank season and submits it. Seven text fields write
 * straight into caller-supplied MutableState holders, so the form keeps no state of its own, and
 * the caller sees every edit and keeps it across recompositions. The submit button normalizes the
 * semester code and validates all inputs before asking OperationsViewModel to create the season. A
 * validation failure is written to validationError, which also drives the red message below the
 * button.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvero.app.ui.theme.BrandGreen
import com.ralvero.app.ui.theme.ErrorRed
import com.ralvero.app.ui.theme.TextSecondary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

import java.util.Locale

/**
 * Every constructor value except state and operationsViewModel is a MutableState that the form
 * both reads and writes; state is read only for isLoading.
 */
internal class RankSeasonDraftForm(
    private val name: MutableState<String>,
    private val semesterCode: MutableState<String>,
    private val placementAt: MutableState<String>,
    private val activeAt: MutableState<String>,
    private val lockingAt: MutableState<String>,
    private val settlementAt: MutableState<String>,
    private val reviewEndsAt: MutableState<String>,
    private val state: AdminWorkspaceUiState,
    private val validationError: MutableState<String>,
    private val operationsViewModel: OperationsViewModel,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Text(
                text = "创建赛季草稿",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it.take(96) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("赛季名称") },
                singleLine = true,
            )
            OutlinedTextField(
                value = semesterCode.value,
                onValueChange = {
                    semesterCode.value = it.uppercase(Locale.ROOT).take(32)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("赛季编码 / 学期") },
                singleLine = true,
            )
            Text(
                text = "赛季编码将由系统根据学期自动生成。",
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = "阶段时间使用 ISO 格式，如 2027-02-01T00:00:00+08:00；五个时间必须严格递增。",
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // Each Triple pairs a label, the current value and a setter, so one loop renders five
            // identical time fields. The list order matches the order of the times passed to
            // validateRankSeasonDraft and to createRankSeason. Each field is capped at 40
            // characters, and the 25-character ISO example in the hint above fits well within
            // that.
            listOf(
                Triple("定级开始", placementAt.value) { text: String -> placementAt.value = text },
                Triple("正式开始", activeAt.value) { text: String -> activeAt.value = text },
                Triple("锁定开始", lockingAt.value) { text: String -> lockingAt.value = text },
                Triple("结算开始", settlementAt.value) { text: String -> settlementAt.value = text },
                Triple("公示结束", reviewEndsAt.value) { text: String -> reviewEndsAt.value = text },
            ).forEach { (label, value, onChange) ->
                OutlinedTextField(
                    value = value,
                    onValueChange = { onChange(it.take(40)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(label) },
                    singleLine = true,
                )
            }
            // The button is enabled only while nothing is loading and all seven fields hold
            // non-whitespace text; a whitespace-only field counts as empty, and format is checked
            // only on click.
            val fieldsFilled = !state.isLoading &&
                listOf(name, semesterCode, placementAt, activeAt, lockingAt, settlementAt, reviewEndsAt)
                    .all { it.value.isNotBlank() }
            Button(
                onClick = {
                    val normalizedCode = normalizeRankSemesterCode(semesterCode.value)
                    val error = validateRankSeasonDraft(
                        name = name.value,
                        semesterCode = normalizedCode,
                        times = listOf(
                            placementAt.value,
                            activeAt.value,
                            lockingAt.value,
                            settlementAt.value,
                            reviewEndsAt.value,
                        ),
                    )
                    if (error != null) {
                        // Storing the error and returning early skips createRankSeason, and the
                        // block below then shows the message.
                        validationError.value = error
                        return@Button
                    }
                    validationError.value = ""
                    operationsViewModel.createRankSeason(
                        name = name.value,
                        semesterCode = normalizedCode,
                        placementStartsAt = placementAt.value,
                        activeStartsAt = activeAt.value,
                        lockingStartsAt = lockingAt.value,
                        settlementStartsAt = settlementAt.value,
                        publicReviewEndsAt = reviewEndsAt.value,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = fieldsFilled,
                colors = ButtonDefaults.buttonColors(containerColor = BrandGreen),
            ) { Text("创建赛季草稿") }
            // An empty string means no error, which is why a successful submit resets
            // validationError to "" before creating.
            if (validationError.value.isNotBlank()) {
                Text(
                    text = validationError.value,
                    color = ErrorRed,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
