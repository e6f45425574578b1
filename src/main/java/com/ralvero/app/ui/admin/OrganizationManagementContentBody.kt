/*
 * Renders the organization-management card as a Compose column holding a single-item create form,
 * an optional batch-import form, status messages and a list of existing items with edit and delete
 * actions. All form input lives in MutableState objects passed in by the caller, and this body
 * only reads and writes them. Creation and import go through
 * OperationsViewModel.createOrganization and importOrganizations, and every action button is
 * disabled while uiState.isLoading is true. The edit and delete buttons send no request here; they
 * only set editingItemState with editedNameState, or pendingDeleteState. Batch rows arrive already
 * split into validBatch and invalidBatchLines, so this code only shows and submits them.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvero.app.data.remote.RemoteAdminCatalog
import com.ralvero.app.data.remote.RemoteAdminCatalogItem
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

import org.json.JSONObject

/**
 * Card content of the organization management section: the single-create form,
 * the batch import form, status messages and the list of existing items.
 */
internal class OrganizationManagementContentBody(
    private val title: String,
    private val type: String,
    private val currentRole: String,
    private val canCreate: Boolean,
    private val codeState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val catalog: RemoteAdminCatalog?,
    private val selectedSchoolIdState: MutableState<String>,
    private val selectedCollegeIdState: MutableState<String>,
    private val enrollmentYearState: MutableState<String>,
    private val uiState: AdminWorkspaceUiState,
    private val model: OperationsViewModel,
    private val canBatchImport: Boolean,
    private val batchTextState: MutableState<String>,
    private val invalidBatchLines: List<Int>,
    private val validBatch: List<JSONObject>,
    private val items: List<RemoteAdminCatalogItem>,
    private val editingItemState: MutableState<RemoteAdminCatalogItem?>,
    private val editedNameState: MutableState<String>,
    private val pendingDeleteState: MutableState<RemoteAdminCatalogItem?>
) {
    /**
     * Lets the body be called like a composable function, and lays out every section inside one
     * padded Column with 10dp between children.
     */
    @Composable
    operator fun invoke(card: ColumnScope) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // Branch order decides the hint: the SCHOOL check runs first, so a
                        // SCHOOL_ADMIN on the SCHOOL type gets the first text. A PLATFORM_ADMIN on
                        // any type falls through to else. For example, type "COLLEGE" with role
                        // "SCHOOL_ADMIN" selects the second text.
                        val typeHint = when {
                            type == "SCHOOL" && currentRole != "PLATFORM_ADMIN" -> "仅超级管理员可新增学校；当前仅展示本校目录。"
                            currentRole == "SCHOOL_ADMIN" -> "可新增本校学院和班级；服务端会强制校验学校范围并记录审计日志。"
                            else -> "支持单独新增；超级管理员还可批量导入学校、学院和班级。所有写入均由服务端复核与审计。"
                        }
                        Text(typeHint, color = textSecondary, style = MaterialTheme.typography.bodySmall)

                        if (canCreate) {
                            // The code is normalized on every keystroke: trimmed, uppercased and
                            // cut to 32 characters, so " ab-1 " is stored as "AB-1". A space typed
                            // at the end disappears at once.
                            OutlinedTextField(
                                value = codeState.value,
                                onValueChange = { value ->
                                    codeState.value = value.trim().uppercase().take(32)
                                },
                                label = { Text("编码") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth()
                            )
                            // The name is only length-capped at 160 and not trimmed, which is why
                            // the save button checks isNotBlank rather than isNotEmpty.
                            OutlinedTextField(
                                value = nameState.value,
                                onValueChange = { value -> nameState.value = value.take(160) },
                                label = { Text("名称") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth()
                            )
                            // A school picker appears only when a PLATFORM_ADMIN adds a non-school
                            // type. The same condition decides whether schoolId goes into the
                            // request and whether a school must be chosen before saving.
                            if (type != "SCHOOL" && currentRole == "PLATFORM_ADMIN") {
                                Text("所属学校", color = textSecondary, style = MaterialTheme.typography.labelMedium)
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // The item count comes from catalog.schools, or 0 when the
                                    // catalog or list is null. getOrNull with return@items skips a
                                    // slot rather than throwing if the index no longer exists.
                                    // Clicking a chip stores the school id, not its code.
                                    items(catalog?.schools?.size ?: 0) { index ->
                                        val school = catalog?.schools?.getOrNull(index) ?: return@items
                                        FilterChip(
                                            selected = selectedSchoolIdState.value == school.id,
                                            onClick = { selectedSchoolIdState.value = school.id },
                                            label = { Text("${school.code} ${school.name}") }
                                        )
                                    }
                                }
                            }
                            // Only CLASS needs a parent college and an enrollment year.
                            if (type == "CLASS") {
                                Text("所属学院", color = textSecondary, style = MaterialTheme.typography.labelMedium)
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Works like the school picker, reading from catalog.colleges
                                    // and storing the chosen college id.
                                    items(catalog?.colleges?.size ?: 0) { index ->
                                        val college = catalog?.colleges?.getOrNull(index) ?: return@items
                                        FilterChip(
                                            selected = selectedCollegeIdState.value == college.id,
                                            onClick = { selectedCollegeIdState.value = college.id },
                                            label = { Text("${college.code} ${college.name}") }
                                        )
                                    }
                                }
                                // Non-digits are dropped and the year is capped at four digits, so
                                // typing "20a24x" stores "2024".
                                OutlinedTextField(
                                    value = enrollmentYearState.value,
                                    onValueChange = { value ->
                                        enrollmentYearState.value = value.filter { it.isDigit() }.take(4)
                                    },
                                    label = { Text("入学年份") },
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            // The JSON body is built at click time from the current state values,
                            // with type, code and name always present.
                            Button(
                                onClick = {
                                    val body = JSONObject()
                                        .put("type", type)
                                        .put("code", codeState.value)
                                        .put("name", nameState.value)
                                    if (type != "SCHOOL" && currentRole == "PLATFORM_ADMIN") {
                                        // Sent under the same condition that shows the school
                                        // picker.
                                        body.put("schoolId", selectedSchoolIdState.value)
                                    }
                                    if (type == "CLASS") {
                                        body.put("collegeId", selectedCollegeIdState.value)
                                        // The year field holds at most four digits, so toIntOrNull
                                        // only yields null when it is empty. In that case
                                        // enrollmentYear is left out, because saving does not
                                        // require a year. Code and name are cleared right after
                                        // the call, while the school, college and year selections
                                        // are kept.
                                        enrollmentYearState.value.toIntOrNull()?.let { body.put("enrollmentYear", it) }
                                    }
                                    model.createOrganization(body)
                                    codeState.value = ""
                                    nameState.value = ""
                                },
                                enabled = codeState.value.isNotBlank()
                                    && nameState.value.isNotBlank()
                                    && !uiState.isLoading
                                    && (type == "SCHOOL" || currentRole != "PLATFORM_ADMIN" || selectedSchoolIdState.value.isNotBlank())
                                    && (type != "CLASS" || selectedCollegeIdState.value.isNotBlank()),
                                colors = ButtonDefaults.buttonColors(containerColor = brandGreen)
                            ) { Text("保存$title") }
                        } else {
                            // removeSuffix strips the trailing suffix from title so the noun reads
                            // correctly in the sentence; a title without that suffix is used
                            // unchanged.
                            EmptyAdminLine("当前角色无新增${title.removeSuffix("管理")}权限。")
                        }

                        // The batch section is shown only when canBatchImport is true, independent
                        // of canCreate.
                        if (canBatchImport) {
                            HorizontalDivider()
                            Text("批量导入组织", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                            Text(
                                "每行：类型,编码,名称,学校编码,学院编码,入学年份。类型为 SCHOOL / COLLEGE / CLASS；学校行后三列留空。最多 100 行，任一行无效不会提交。",
                                color = textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Pasted text is cut to 12000 characters. Parsing into validBatch and
                            // invalidBatchLines is done outside this body from the same state.
                            OutlinedTextField(
                                value = batchTextState.value,
                                onValueChange = { value -> batchTextState.value = value.take(12000) },
                                label = { Text("批量数据") },
                                minLines = 4,
                                modifier = Modifier.fillMaxWidth()
                            )
                            // Line numbers are printed as supplied, joined with the separator in
                            // the string.
                            if (invalidBatchLines.isNotEmpty()) {
                                Text(
                                    "第 ${invalidBatchLines.joinToString("、")} 行格式无效，请修正后再提交。",
                                    color = errorRed,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            OutlinedButton(
                                onClick = {
                                    model.importOrganizations(validBatch)
                                    batchTextState.value = ""
                                },
                                enabled = validBatch.isNotEmpty()
                                    && validBatch.size <= 100
                                    && invalidBatchLines.isEmpty()
                                    && !uiState.isLoading
                            ) { Text(if (validBatch.isEmpty()) "批量导入" else "导入 ${validBatch.size} 条") }
                        }

                        // Message and error are independent, so both lines appear when both are
                        // set.
                        uiState.message?.let {
                            Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall)
                        }
                        uiState.error?.let {
                            Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall)
                        }

                        HorizontalDivider()
                        // Uses the same removeSuffix treatment of title as the permission line.
                        Text("现有${title.removeSuffix("管理")}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                        // With an empty list, the placeholder shows and the forEach below draws no
                        // rows.
                        if (items.isEmpty()) {
                            EmptyAdminLine("暂无${title.removeSuffix("管理")}数据")
                        }
                        // At most the first 100 items are drawn, one Row each, in list order.
                        items.take(100).forEach { item ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Filled.Folder, null, tint = brandGreen)
                                Spacer(Modifier.width(10.dp))
                                // The text column takes the remaining width through weight(1f),
                                // pushing the chip and buttons to the right edge.
                                Column(Modifier.weight(1f)) {
                                    Text(item.name, fontWeight = FontWeight.SemiBold)
                                    Text("${item.code} · ${item.subtitle}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                                }
                                // The chip is display-only with an empty click handler. It shows a
                                // fixed label for "ACTIVE" and the raw status string for any other
                                // value.
                                AssistChip(
                                    onClick = {},
                                    label = { Text(if (item.status == "ACTIVE") "启用" else item.status) }
                                )
                                Spacer(Modifier.width(4.dp))
                                // Editing is offered only for ACTIVE items. The click stores the
                                // item and pre-fills editedNameState with its current name.
                                TextButton(
                                    onClick = {
                                        editingItemState.value = item
                                        editedNameState.value = item.name
                                    },
                                    enabled = item.status == "ACTIVE" && !uiState.isLoading
                                ) { Text("修改") }
                                // Deleting only stages the item in pendingDeleteState and makes no
                                // request from this button. It has the same ACTIVE and not-loading
                                // guard as editing.
                                TextButton(
                                    onClick = { pendingDeleteState.value = item },
                                    enabled = item.status == "ACTIVE" && !uiState.isLoading,
                                    colors = ButtonDefaults.textButtonColors(contentColor = errorRed)
                                ) { Text("删除") }
                            }
                        }
                    }
    }
}
