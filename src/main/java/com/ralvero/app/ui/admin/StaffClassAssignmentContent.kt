/*
 * Renders the admin card for granting and revoking class authorizations of teaching, counseling
 * and observing staff. It reads candidates, classes and active assignments from
 * AdminWorkspaceUiState and sends every change through OperationsViewModel. Remembered local state
 * holds the picked staff, the picked class ids, both search queries and the chosen type, plus one
 * nullable draft per confirmation dialog. Assigning runs staff pick, class pick, type pick, then
 * the assign button. Every revoke call sits in a dialog's confirm handler, so a list button only
 * sets a draft and the dialog performs the call.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteAssignableClass
import com.ralvero.app.data.remote.RemoteStaffCandidate
import com.ralvero.app.data.remote.RemoteStaffClassAssignment
import com.ralvero.app.ui.theme.BrandGreen
import com.ralvero.app.ui.theme.CardWhite
import com.ralvero.app.ui.theme.ErrorRed
import com.ralvero.app.ui.theme.SuccessGreen
import com.ralvero.app.ui.theme.TextSecondary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

/**
 * Stateless toward the view model apart from the calls it makes: every list comes from state on
 * each recomposition, and the selections below live only in remember, so they reset when this
 * composable leaves composition.
 */
@Composable
internal fun StaffClassAssignmentContent(
    state: AdminWorkspaceUiState,
    currentRole: String,
    operationsViewModel: OperationsViewModel
) {
    // Staff who can receive an authorization; the search filter and the per-group role lookup in
    // the active list both read from this list.
    val candidates: List<RemoteStaffCandidate> = state.staffClassCandidates
    // Classes that can be granted; besides the class picker, this list feeds the per-candidate
    // class count and the college shown beside each active assignment.
    val assignableClasses: List<RemoteAssignableClass> = state.assignableClasses
    // Active assignment rows, one per staff, class and type; the lower list groups them by staff.
    val assignments = state.staffClassAssignments

    // Id of the picked candidate; a blank value means no staff is picked, which keeps the assign
    // button disabled and leaves the class list unscoped.
    var selectedStaffId by remember { mutableStateOf("") }
    // A Set, so selecting the same class twice through the checkbox and the select-all button
    // keeps one entry.
    var selectedClassIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var staffQuery by remember { mutableStateOf("") }
    var classQuery by remember { mutableStateOf("") }
    // Defaults to TEACHER, the first of the three chips offered in step 3.
    var assignmentType by remember { mutableStateOf("TEACHER") }
    // Draft for a single-class revoke dialog; while it is non-null the dialog below is composed.
    var pendingRevoke by remember { mutableStateOf<StaffAssignmentDraft?>(null) }
    // 列表内某条授权的撤销确认状态
    var pendingListRevoke by remember { mutableStateOf<RemoteStaffClassAssignment?>(null) }
    // 某位教师/辅导员的"全部辖班"展开状态 + 全量撤销 + 部分撤销
    var showAssignmentsFor by remember { mutableStateOf<String?>(null) }
    // Holds the staff user id first and the display name second, as destructured by the revoke-all
    // dialog.
    var pendingRevokeAll by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Draft for revoking every class of one assignment type for one staff member, filled by the
    // three batch buttons in the list.
    var pendingBatchRevoke by remember { mutableStateOf<StaffBatchRevokeDraft?>(null) }

    // Exact, case-sensitive string comparison; any other role, including TEACHER or COUNSELOR,
    // gets the read-only notice instead of the form and the list.
    val canAssign = currentRole == "PLATFORM_ADMIN" || currentRole == "SCHOOL_ADMIN" ||
        currentRole == "COLLEGE_ADMIN"

    // Confirming sends a one-element class list with the draft's own type; dismissing or
    // confirming both null the draft, which removes the dialog on the next recomposition.
    pendingRevoke?.let { draft ->
        AlertDialog(
            onDismissRequest = { pendingRevoke = null },
            confirmButton = {
                Button(
                    enabled = !state.isLoading,
                    onClick = {
                        operationsViewModel.revokeStaffClasses(
                            draft.staffUserId,
                            listOf(draft.classId),
                            draft.assignmentType
                        )
                        pendingRevoke = null
                    }
                ) { Text("撤销") }
            },
            dismissButton = { TextButton(onClick = { pendingRevoke = null }) { Text("取消") } },
            title = { Text("撤销班级授权") },
            text = {
                Text(
                    "${draft.staffName} 对 ${draft.className} 的 ${assignmentTypeLabel(draft.assignmentType)} " +
                        "授权将被撤销，服务端立即生效并写入审计。"
                )
            }
        )
    }

    // 列表内单条撤销确认
    pendingListRevoke?.let { entry ->
        AlertDialog(
            onDismissRequest = { pendingListRevoke = null },
            confirmButton = {
                Button(
                    enabled = !state.isLoading,
                    onClick = {
                        operationsViewModel.revokeStaffClasses(
                            entry.staffUserId,
                            listOf(entry.classId),
                            entry.assignmentType
                        )
                        pendingListRevoke = null
                        // 撤销后收起展开的班级列表
                        showAssignmentsFor = null
                    }
                ) { Text("撤销") }
            },
            dismissButton = { TextButton(onClick = { pendingListRevoke = null }) { Text("取消") } },
            title = { Text("撤销班级授权") },
            text = {
                Text(
                    "${entry.staffName} 对 ${entry.className}（${entry.classCode}）的 ${assignmentTypeLabel(entry.assignmentType)} " +
                        "授权将被撤销，服务端立即生效并写入审计。"
                )
            }
        )
    }

    // "撤销全部授权"二次确认弹窗
    pendingRevokeAll?.let { (staffUserId, staffName) ->
        AlertDialog(
            onDismissRequest = { pendingRevokeAll = null },
            confirmButton = {
                Button(
                    enabled = !state.isLoading,
                    onClick = {
                        operationsViewModel.revokeStaffClasses(staffUserId, emptyList(), "ALL", true)
                        pendingRevokeAll = null
                        showAssignmentsFor = null
                    }
                ) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { pendingRevokeAll = null }) { Text("取消") } },
            title = { Text("撤销全部授权") },
            text = {
                Text("将撤销 $staffName 的全部任课教师、辅导员和观察员班级关系。账号本身不会被冻结或删除。")
            }
        )
    }

    // If the group has no rows of the chosen type, classIds is empty, the dialog reads 0 classes,
    // and confirming still passes the empty list together with that type.
    pendingBatchRevoke?.let { draft ->
        AlertDialog(
            onDismissRequest = { pendingBatchRevoke = null },
            confirmButton = {
                Button(
                    enabled = !state.isLoading,
                    onClick = {
                        operationsViewModel.revokeStaffClasses(
                            draft.staffUserId,
                            draft.classIds,
                            draft.assignmentType
                        )
                        pendingBatchRevoke = null
                        showAssignmentsFor = null
                    }
                ) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { pendingBatchRevoke = null }) { Text("取消") } },
            title = { Text("批量撤销${assignmentTypeLabel(draft.assignmentType)}授权") },
            text = {
                Text(
                    "将撤销 ${draft.staffName} 在 ${draft.classIds.size} 个班级的同类型授权；" +
                        "其他类型授权不受影响。"
                )
            }
        )
    }

    // Outer card holding the header, the three-step assign form and the grouped list of active
    // assignments.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = CardWhite),
        border = androidx.compose.material3.CardDefaults.outlinedCardBorder(false)
    ) {
        // The spacedBy(10.dp) arrangement separates every direct child, including the form steps
        // and each staff card in the lower list.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Header row with the group icon and the two-line title; it is drawn before the
            // permission check, so every role sees it.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative, so it has a null content description.
                Icon(Icons.Filled.Groups, contentDescription = null, tint = BrandGreen)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text("教师/辅导员班级授权", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("授权后教师可查看班级学生及请假状态；COUNSELOR 授权同时启用请假审批能力。", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }

            // return@Column ends the whole column lambda, so users without an admin role see
            // neither the form nor the active-assignment list below it.
            if (!canAssign) {
                EmptyAdminLine("当前角色无班级授权权限（需要 PLATFORM_ADMIN / SCHOOL_ADMIN / COLLEGE_ADMIN）。")
                return@Column
            } else {
                // — 步骤 1：选择教师 —
                Text("选择教师/辅导员", color = TextSecondary, style = MaterialTheme.typography.labelMedium)
                // Typing here recomposes the candidate list right away; the filter below reads
                // staffQuery directly.
                OutlinedTextField(
                    value = staffQuery,
                    onValueChange = { staffQuery = it },
                    label = { Text("搜索教师/辅导员（姓名/账号/学院）") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                // The search field stays visible even when there are no candidates; only the list
                // is replaced by the hint.
                if (candidates.isEmpty()) {
                    EmptyAdminLine("暂无可授权教师，请先在“用户管理”创建 TEACHER / COUNSELOR 账号。")
                } else {
                    // A blank query keeps all candidates. Otherwise the trimmed query must appear,
                    // ignoring case, in the name, the account or the college, with a missing
                    // college treated as "". Example: " li " becomes "li" and matches the name "Li
                    // Wei".
                    val filteredCandidates = candidates.filter { c ->
                        staffQuery.isBlank() || listOf(c.displayName, c.account, c.collegeName ?: "")
                            .any { it.contains(staffQuery.trim(), ignoreCase = true) }
                    }
                    // Capped at 220dp so a long staff list scrolls inside its own box rather than
                    // stretching the card.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp)
                    ) {
                        // One tappable card per filtered candidate; selection compares ids, so the
                        // highlight survives changes to the filter.
                        items(filteredCandidates) { candidate ->
                            val isSelected = selectedStaffId == candidate.id
                            // Tapping also clears the class selection, because the class list is
                            // rescoped to the new staff's school and earlier picks could belong to
                            // another school.
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = MaterialTheme.shapes.medium,
                                colors = CardDefaults.cardColors(
                                    containerColor = if (isSelected) BrandGreen.copy(alpha = 0.12f) else CardWhite
                                ),
                                border = CardDefaults.outlinedCardBorder(false),
                                onClick = {
                                    selectedStaffId = candidate.id
                                    selectedClassIds = emptySet()
                                }
                            ) {
                                // Sums over all assignable classes for each candidate row,
                                // independent of the class search query.
                                Column(
                                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(2.dp)
                                ) {
                                    // 同校可授权班级数
                                    val classCount = assignableClasses.count { it.schoolId == candidate.schoolId }
                                    // The count suffix appears only when it is above zero.
                                    // Example: three classes share the candidate's schoolId,
                                    // giving "… · 教师 · 可授权3班".
                                    Text(
                                        "${candidate.displayName}（${candidate.account}） · ${roleShortLabel(candidate.role)}"
                                            + if (classCount > 0) " · 可授权${classCount}班" else "",
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // Falls back to a fixed "no college" label when collegeName is
                                    // null.
                                    Text(
                                        candidate.collegeName ?: "未绑定学院",
                                        color = TextSecondary,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    // Text marker for the selected card, in addition to the tinted
                                    // background.
                                    if (isSelected) Text("✓ 已选中", color = BrandGreen, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                }

                // — 步骤 2：选择班级（可多选）—
                Text("选择班级", color = TextSecondary, style = MaterialTheme.typography.labelMedium)
                // The class query filters only the visible rows; it does not remove ids that are
                // already in selectedClassIds.
                OutlinedTextField(
                    value = classQuery,
                    onValueChange = { classQuery = it },
                    label = { Text("搜索班级（名称/代码/学院）") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                // Only an empty class list from state shows this hint; an empty filter result
                // shows an empty list instead.
                if (assignableClasses.isEmpty()) {
                    EmptyAdminLine("暂无班级数据，请先在“班级管理”创建班级。")
                } else {
                    // For every class, the lambda looks the picked staff up again in candidates.
                    // When no staff is picked, or the staff has a null schoolId, the scope check
                    // passes, so classes from all schools are listed.
                    val matched = assignableClasses.filter { c ->
                        val selectedStaff = candidates.firstOrNull { it.id == selectedStaffId }
                        // The check relies on the ?. chain: a null selectedStaff yields null, so
                        // the comparison with the class's school is never reached.
                        val scopeMatch = selectedStaff?.schoolId == null || c.schoolId == selectedStaff.schoolId
                        // Same search rule as for staff: a blank query matches everything,
                        // otherwise the trimmed, case-insensitive text is searched in name, code
                        // or college.
                        scopeMatch && (classQuery.isBlank() || listOf(c.name, c.code, c.collegeName ?: "")
                            .any { it.contains(classQuery.trim(), ignoreCase = true) })
                    }
                    // 全选/清空快捷操作
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Adds the ids of the currently matched classes to the existing set rather
                        // than replacing it. Example: selected {A} and matched {A, B} gives {A,
                        // B}, and ids hidden by the filter stay selected.
                        TextButton(onClick = { selectedClassIds = selectedClassIds + matched.map { it.id } }) { Text("全选") }
                        // Clears every selected id, including ones the current filter hides.
                        TextButton(onClick = { selectedClassIds = emptySet() }) { Text("清空") }
                        // The count includes selected classes that the current filter hides.
                        Text(
                            "已选 ${selectedClassIds.size} 个",
                            modifier = Modifier.padding(top = 12.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Capped at 260dp, so the class list scrolls on its own as the staff list
                    // does.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp)
                    ) {
                        // Each row reflects membership in selectedClassIds, so the checkbox state
                        // survives filtering and scrolling.
                        items(matched) { clazz ->
                            val checked = selectedClassIds.contains(clazz.id)
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 4.dp, vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The toggle works from the checked value captured at composition
                                // and ignores the boolean the callback receives, removing the id
                                // if present and adding it otherwise.
                                androidx.compose.material3.Checkbox(
                                    checked = checked,
                                    onCheckedChange = {
                                        selectedClassIds = if (checked) selectedClassIds - clazz.id
                                        else selectedClassIds + clazz.id
                                    }
                                )
                                // Small gap between the checkbox and the class text.
                                Spacer(Modifier.width(4.dp))
                                // weight(1f) lets the text column take the rest of the row width
                                // after the checkbox.
                                Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                                    Text(
                                        "${clazz.name}（${clazz.code}）",
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // Same null-college fallback as the candidate cards.
                                    Text(
                                        clazz.collegeName ?: "未绑定学院",
                                        color = TextSecondary,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }
                }

                // — 步骤 3：授权类型 —
                Text("授权类型", color = TextSecondary, style = MaterialTheme.typography.labelMedium)
                // Exactly one chip is selected at a time, because all three compare against the
                // single assignmentType value.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The raw type strings sent to assignStaffClasses; assignmentTypeLabel
                    // supplies the shown text.
                    items(listOf("TEACHER", "COUNSELOR", "OBSERVER")) { type ->
                        FilterChip(
                            selected = assignmentType == type,
                            onClick = { assignmentType = type },
                            label = { Text(assignmentTypeLabel(type)) }
                        )
                    }
                }

                // Enabled only with a picked staff, at least one class and no load in progress.
                // The set is sent as a list with the chosen type, and nothing here clears the
                // selections after the call.
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = selectedStaffId.isNotBlank() && selectedClassIds.isNotEmpty() && !state.isLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = BrandGreen),
                    onClick = {
                        operationsViewModel.assignStaffClasses(
                            selectedStaffId,
                            selectedClassIds.toList(),
                            assignmentType
                        )
                    }
                ) {
                    // While no class is picked this prompt shows. With classes picked but no
                    // staff, the label reads "授权 N 个班级" even though the button is still disabled.
                    Text(
                        if (selectedClassIds.isEmpty()) "请先选择教师和班级"
                        else "授权 ${selectedClassIds.size} 个班级"
                    )
                }

                // Message and error are read independently, so both lines can appear at once if
                // state holds both.
                state.message?.let { Text(it, color = SuccessGreen, style = MaterialTheme.typography.bodySmall) }
                state.error?.let { Text(it, color = ErrorRed, style = MaterialTheme.typography.bodySmall) }
            }

            // — 有效授权清单（按教师分组，每行可一键撤销）—
            HorizontalDivider()
            // The number counts assignment rows, not staff members, so one person with three
            // classes adds 3.
            Text("当前有效授权（${assignments.size}）", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            // The list under this text is rendered only for admin roles, because of the early
            // return above.
            Text("展示当前范围内的 ACTIVE 授权；点击查看某位教师/辅导员的全部已授权班级并可直接撤销。", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
            // Shown when state has no assignment rows at all.
            if (assignments.isEmpty()) {
                EmptyAdminLine("暂无有效班级授权")
            } else {
                // groupBy keeps the order of rows within each staff group, and a group is never
                // empty.
                val grouped = assignments.groupBy { it.staffUserId }
                // Sorted descending by the raw id string, so the ordering is lexicographic.
                // Example: "u9" comes before "u10".
                grouped.toList().sortedByDescending { it.first }.forEach { (staffUserId, items) ->
                    val sample = items.first()
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                        colors = CardDefaults.cardColors(containerColor = CardWhite),
                        border = androidx.compose.material3.CardDefaults.outlinedCardBorder(false)
                    ) {
                        // Card body: a header row, then the class rows, then the action buttons.
                        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // weight(1f) on the name pushes the role and number text to the right
                            // edge of the row.
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Name taken from the sample row, not from candidates.
                                Text(sample.staffName, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                // The role comes from the matching candidate and is printed raw here, not through
                                // roleShortLabel; the staff number follows it.
                                Text("${candidates.firstOrNull { it.id == staffUserId }?.role.orEmpty()} · ${sample.staffNumber}", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                            }
                            // 折叠显示前2个班级 + "展开全部 X 班 ▾"
                            val expanded = showAssignmentsFor == staffUserId
                            // Collapsed groups show at most two rows. Only one staff can be
                            // expanded at a time, because showAssignmentsFor holds a single id.
                            val visibleItems = if (expanded) items else items.take(2)
                            // Each row gets its own revoke button, which stores the whole row as
                            // the list-revoke draft.
                            visibleItems.forEach { item ->
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(start = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Two-line label for the row; the weight leaves room for the
                                    // revoke button.
                                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        // Class name and code come from the assignment row itself.
                                        Text(
                                            "• ${item.className}（${item.classCode}）",
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                        // The college is looked up in assignableClasses by class
                                        // id; a class absent from that list, or one with a null
                                        // college, shows the fallback label.
                                        Text(
                                            "${assignableClasses.firstOrNull { it.id == item.classId }?.collegeName ?: "未绑定学院"} · ${assignmentTypeLabel(item.assignmentType)}",
                                            color = TextSecondary,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                    // 每班级单独"撤销"按钮（弹二次确认）
                                    TextButton(
                                        enabled = !state.isLoading,
                                        onClick = { pendingListRevoke = item }
                                    ) { Text("撤销", color = ErrorRed, style = MaterialTheme.typography.labelMedium) }
                                }
                            }
                            // 展开/收起按钮 + 批量撤销本次可见授权 + 撤销全部授权
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The toggle appears only for groups with more than two rows,
                                // since smaller groups already show everything collapsed.
                                if (items.size > 2) {
                                    // Tapping the toggle on another staff's card moves the
                                    // expansion there and collapses the card that was open.
                                    TextButton(onClick = {
                                        showAssignmentsFor = if (expanded) null else staffUserId
                                    }) {
                                        // Example: a group of five rows collapsed reads "展开全部 5 班
                                        // ▾".
                                        Text(
                                            if (expanded) "收起 ▴" else "展开全部 ${items.size} 班 ▾",
                                            style = MaterialTheme.typography.labelMedium
                                        )
                                    }
                                }
                                // Only stores the pair; the actual call, with an empty class list,
                                // type "ALL" and true, happens in the revoke-all dialog.
                                TextButton(
                                    enabled = !state.isLoading,
                                    onClick = { pendingRevokeAll = staffUserId to sample.staffName }
                                ) { Text("撤销全部授权", color = ErrorRed, style = MaterialTheme.typography.labelMedium) }
                                // classIds holds the classes of this staff's group that have a
                                // row of the type passed here, which decides the relation revoked.
                                TextButton(
                                    enabled = !state.isLoading,
                                    onClick = {
                                        pendingBatchRevoke = StaffBatchRevokeDraft(
                                            staffUserId = staffUserId,
                                            staffName = sample.staffName,
                                            classIds = items.filter { it.assignmentType == "TEACHER" }.map { it.classId }.distinct(),
                                            assignmentType = "TEACHER"
                                        )
                                    }
                                ) { Text("撤销任课教师", color = ErrorRed, style = MaterialTheme.typography.labelMedium) }
                                // As the teacher batch, with type COUNSELOR.
                                TextButton(
                                    enabled = !state.isLoading,
                                    onClick = {
                                        pendingBatchRevoke = StaffBatchRevokeDraft(
                                            staffUserId = staffUserId,
                                            staffName = sample.staffName,
                                            classIds = items.filter { it.assignmentType == "COUNSELOR" }.map { it.classId }.distinct(),
                                            assignmentType = "COUNSELOR"
                                        )
                                    }
                                ) { Text("撤销辅导", color = ErrorRed, style = MaterialTheme.typography.labelMedium) }
                                // As the teacher batch, with type OBSERVER.
                                TextButton(
                                    enabled = !state.isLoading,
                                    onClick = {
                                        pendingBatchRevoke = StaffBatchRevokeDraft(
                                            staffUserId = staffUserId,
                                            staffName = sample.staffName,
                                            classIds = items.filter { it.assignmentType == "OBSERVER" }.map { it.classId }.distinct(),
                                            assignmentType = "OBSERVER"
                                        )
                                    }
                                ) { Text("撤销观察", color = ErrorRed, style = MaterialTheme.typography.labelMedium) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Unknown types are returned unchanged, so a new server value is still shown, just untranslated.
 */
private fun assignmentTypeLabel(value: String): String = when (value) {
    "TEACHER" -> "任课教师"
    "COUNSELOR" -> "辅导员"
    "OBSERVER" -> "观察员"
    else -> value
}

/**
 * Only TEACHER and COUNSELOR are shortened; every other role string is shown as it is.
 */
internal fun roleShortLabel(role: String): String = when (role) {
    "TEACHER" -> "教师"
    "COUNSELOR" -> "辅导员"
    else -> role
}
