/*
 * Renders a form for finding a member and granting them a time-limited admin role, written as a
 * composable that the caller runs inside a ColumnScope. Every input value lives in MutableState
 * holders supplied by the caller, so this class only reads and writes them and keeps no state of
 * its own. Data flows from the query field to model.searchTemporaryAdminCandidates, back through
 * state.temporaryAdminCandidates as clickable cards that set the selected id, and then, with role,
 * label, scopes and hours, into model.createTemporaryAdmin. The grant button stays disabled until
 * every field passes its check and state.isLoading is false; state.message and state.error are
 * shown underneath.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvero.app.ui.theme.BrandGreenVeryLight
import com.ralvero.app.ui.theme.CardWhite
import com.ralvero.app.ui.theme.ErrorRed
import com.ralvero.app.ui.theme.SuccessGreen
import com.ralvero.app.ui.theme.TextSecondary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

import kotlin.text.isBlank
import kotlin.text.take
import kotlin.text.toIntOrNull

/**
 * All constructor values are read on each composition, and currentRole decides whether the
 * school-level role chip is offered.
 */
internal class TemporaryAdminContentColumn(
    private val state: AdminWorkspaceUiState,
    private val model: OperationsViewModel,
    private val queryState: MutableState<String>,
    private val selectedUserIdState: MutableState<String>,
    private val currentRole: String,
    private val grantedRoleState: MutableState<String>,
    private val labelState: MutableState<String>,
    private val scopeOptions: List<Pair<String, String>>,
    private val selectedScopesState: MutableState<Set<String>>,
    private val durationTextState: MutableState<String>,
) {
    /**
     * As a member extension on ColumnScope, this can only be called where both this object and a
     * ColumnScope are receivers, for example via with(...) inside a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("搜索成员并限时授权", fontWeight = FontWeight.Bold)
                Text(
                    "账号只用于精确搜索，结果仍脱敏显示；到期后权限自动失效。",
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Input is cut to 64 characters before it is stored, so the state never holds
                    // a longer query.
                    OutlinedTextField(
                        value = queryState.value,
                        onValueChange = { queryState.value = it.take(64) },
                        modifier = Modifier.weight(1f),
                        label = { Text("搜索账号") },
                        singleLine = true
                    )
                    // The enabled check trims the query but the raw value is sent, so "  a "
                    // (trimmed to "a", length 1) keeps the button disabled, while " ab " enables
                    // it and is passed with its spaces.
                    Button(
                        onClick = { model.searchTemporaryAdminCandidates(queryState.value) },
                        enabled = queryState.value.trim().length >= 2
                    ) { Text("搜索") }
                }
                // Clicking a card stores candidate.id as the selection, and the card whose id
                // equals the stored id gets the highlight colour.
                state.temporaryAdminCandidates.forEach { candidate ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selectedUserIdState.value = candidate.id },
                        colors = CardDefaults.cardColors(
                            containerColor = if (selectedUserIdState.value == candidate.id) {
                                BrandGreenVeryLight
                            } else {
                                CardWhite
                            }
                        )
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(candidate.displayName, fontWeight = FontWeight.SemiBold)
                            Text(
                                "${candidate.maskedAccount} · ${candidate.role}",
                                color = TextSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // This chip is always shown, and the same role string it stores is what
                    // createTemporaryAdmin receives.
                    FilterChip(
                        selected = grantedRoleState.value == "TEMP_COLLEGE_ADMIN",
                        onClick = { grantedRoleState.value = "TEMP_COLLEGE_ADMIN" },
                        label = { Text("临时学院管理员") }
                    )
                    // The school-level option appears only when currentRole is exactly
                    // "PLATFORM_ADMIN"; any other value hides it.
                    if (currentRole == "PLATFORM_ADMIN") {
                        FilterChip(
                            selected = grantedRoleState.value == "TEMP_SCHOOL_ADMIN",
                            onClick = { grantedRoleState.value = "TEMP_SCHOOL_ADMIN" },
                            label = { Text("临时学校管理员") }
                        )
                    }
                }
                // Capped at 40 characters, and it must be non-blank before the grant button
                // enables.
                OutlinedTextField(
                    value = labelState.value,
                    onValueChange = { labelState.value = it.take(40) },
                    label = { Text("授权说明") },
                    singleLine = true
                )
                Text("权限范围（至少一项）", style = MaterialTheme.typography.labelMedium)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each option's first value is the key kept in the selected set, and its
                    // second value is the visible chip label.
                    items(scopeOptions.size) { index ->
                        val option = scopeOptions[index]
                        FilterChip(
                            selected = option.first in selectedScopesState.value,
                            onClick = {
                                selectedScopesState.value = if (option.first in selectedScopesState.value) {
                                    // Assigns a new Set built with minus or plus instead of
                                    // mutating the current one, so the state holder sees a changed
                                    // value.
                                    selectedScopesState.value - option.first
                                } else {
                                    selectedScopesState.value + option.first
                                }
                            },
                            label = { Text(option.second) }
                        )
                    }
                }
                // Keeps digits only and at most four of them, so "12h" becomes "12", "-5" becomes
                // "5", and the largest storable value is 9999.
                OutlinedTextField(
                    value = durationTextState.value,
                    onValueChange = { value -> durationTextState.value = value.filter { it.isDigit() }.take(4) },
                    label = { Text("有效时长（小时）") },
                    singleLine = true
                )
                // toInt() on the duration only runs when the button is enabled, which requires
                // toIntOrNull to give 1..2160; empty text maps to 0 and "3000" is above the limit,
                // so both keep it disabled. Scopes are sent in the set's iteration order.
                Button(
                    onClick = {
                        model.createTemporaryAdmin(
                            selectedUserIdState.value,
                            grantedRoleState.value,
                            labelState.value,
                            durationTextState.value.toInt(),
                            selectedScopesState.value.toList()
                        )
                    },
                    enabled = selectedUserIdState.value.isNotBlank() && labelState.value.isNotBlank() &&
                        selectedScopesState.value.isNotEmpty() &&
                        ((durationTextState.value.toIntOrNull() ?: 0) in 1..2160) && !state.isLoading
                ) { Text("授予临时管理员") }
                // message and error are checked independently, so both lines can show at once, and
                // each appears only when it is non-null.
                state.message?.let { Text(it, color = SuccessGreen, style = MaterialTheme.typography.bodySmall) }
                state.error?.let {
                    Text(it, color = ErrorRed, style = MaterialTheme.typography.bodySmall)
                }
            }
    }
}
