/*
 * Jetpack Compose pages of the admin workbench: counselor assignments, rank seasons, evaluation
 * periods, the school, college and class catalog, announcements, pet assets, admin roles, audit
 * logs, forum reports and user review rows. AdminPageContent picks one of these pages by rail
 * index. Each page reads an AdminWorkspaceUiState and sends every change through
 * OperationsViewModel; no page changes data itself. Dialogs follow one pattern: a remembered
 * holder that is null or blank keeps the dialog closed, a button stores the target in it, and
 * confirm or cancel resets it. Most action buttons are disabled while state.isLoading, and the
 * pages show state.message in green and state.error in red.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel
import com.ralvero.app.viewmodel.AuthViewModel
import com.ralvero.app.viewmodel.ForumListUiState
import com.ralvero.app.viewmodel.ForumViewModel
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.saveable.rememberSaveable
import com.ralvero.app.data.remote.RemoteAdminRankSeason
import com.ralvero.app.data.remote.RemoteStaffClassAssignment
import com.ralvero.app.data.remote.RemoteCounselor
import com.ralvero.app.ui.theme.cardWhite
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.unit.sp
import com.ralvero.app.data.remote.RemoteEvaluationPeriod
import com.ralvero.app.ui.theme.brandTealLight
import com.ralvero.app.ui.theme.textFaint
import com.ralvero.app.ui.theme.violetDeep
import java.time.OffsetDateTime
import java.util.Locale
import androidx.compose.ui.text.style.TextOverflow
import com.ralvero.app.data.remote.RemoteAdminCatalogItem
import org.json.JSONObject
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import com.ralvero.app.data.remote.RemoteAdminAnnouncement
import com.ralvero.app.ui.theme.CardWhite
import com.ralvero.app.ui.theme.GrayDark
import com.ralvero.app.ui.theme.GrayMedium
import androidx.compose.foundation.clickable
import androidx.compose.material3.HorizontalDivider
import com.ralvero.app.ui.theme.borderColor
import com.ralvero.app.ui.theme.cardLight
import com.ralvero.app.ui.theme.romanticPink
import com.ralvero.app.ui.theme.romanticPinkDark
import com.ralvero.app.ui.theme.softPink
import com.ralvero.app.ui.theme.textPrimary
import com.ralvero.app.ui.theme.yellowSoft
import com.ralvero.app.viewmodel.AdminDashboardSummary
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import com.ralvero.app.data.remote.RemoteAdminUser
import com.ralvero.app.data.remote.RemoteAuditLog
import com.ralvero.app.ui.theme.accentTerracotta
import com.ralvero.app.data.remote.RemoteForumReport

// Counselor section of the admin workspace: groups COUNSELOR class assignments by teacher
// and offers dialogs to manage a teacher's classes and to revoke a single assignment.
@Composable
internal fun CounselorManagementContent(
    state: AdminWorkspaceUiState,
    currentRole: String,
    model: OperationsViewModel
) {
    val staffClassAssignments = state.staffClassAssignments
    // Only COUNSELOR assignments are kept; other assignment types in the same list are ignored by
    // this page.
    val counselorAssignments = staffClassAssignments.filter { it.assignmentType == "COUNSELOR" }
    // Every group produced by groupBy has at least one element, so the assignments.first() call in
    // the card loop always succeeds.
    val assignmentsByStaff = counselorAssignments.groupBy { it.staffUserId }
    val assignableClasses = state.assignableClasses
    // A blank id keeps the class editor closed.
    val assignStaffId = remember { mutableStateOf("") }
    // Selection is keyed by class id; the whole set is sent, so the teacher's counselor classes
    // become exactly the ticked ones.
    val assignSelectedClassIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Holds the assignment to revoke and the name shown in the confirmation; null keeps the
    // dialog closed.
    var pendingRevoke by remember { mutableStateOf<Pair<RemoteStaffClassAssignment, String>?>(null) }
    // The counselor account whose management scope is being assigned; null keeps that dialog closed.
    var scopeTarget by remember { mutableStateOf<RemoteCounselor?>(null) }
    // Chosen through the chips in the scope dialog. Each chip tap also clears scopeId, so a
    // college id is never sent with CLASS, and a class id is never sent with COLLEGE.
    var scopeType by remember { mutableStateOf("COLLEGE") }
    var scopeId by remember { mutableStateOf("") }

    // The class editor shows only while a staff id is set; counselorManagementContentOpenEditor
    // sets it.
    assignStaffId.value.takeIf { it.isNotBlank() }?.let { staffId ->
        val staff = state.staffClassCandidates.firstOrNull { it.id == staffId }
        val existingAssignment = counselorAssignments.firstOrNull { it.staffUserId == staffId }
        // The name comes from the candidate list first, then from an existing assignment, and
        // finally from a fixed label. That way a teacher missing from the candidates is still
        // named.
        val staffName = staff?.displayName ?: existingAssignment?.staffName ?: "教师"
        AlertDialog(
            onDismissRequest = { if (!state.isLoading) assignStaffId.value = "" },
            confirmButton = {
                Button(
                    onClick = {
                        val selected = state.assignableClasses.filter { it.id in assignSelectedClassIds.value }
                        if (selected.isNotEmpty()) {
                            // Ticked ids are first intersected with the current assignable
                            // classes. For example, a selection {c1, c9} with assignable [c1, c2]
                            // sends only [c1]. If nothing survives the intersection, no call is
                            // made and the dialog stays open.
                            model.syncCounselorClasses(staffId, selected.map { it.id })
                            // The editor id and the selection are reset only after a call is sent,
                            // so the next opening starts from its own preselection.
                            assignStaffId.value = ""
                            assignSelectedClassIds.value = emptySet()
                        }
                    },
                    enabled = !state.isLoading && assignSelectedClassIds.value.isNotEmpty()
                ) {
                    Text("确认授权")
                }
            },
            dismissButton = {
                TextButton(onClick = { if (!state.isLoading) assignStaffId.value = "" }) {
                    Text("取消")
                }
            },
            title = { Text("授权辅导员") },
            text = {
                Column {
                    Text("选择 $staffName 作为辅导员任教班级。")
                    Spacer(modifier = Modifier.height(12.dp))
                    // Only assignable classes are listed. A preselected class that is no longer
                    // assignable stays in the set but is not shown, and it is dropped when the
                    // selection is sent.
                    assignableClasses.forEach { item ->
                        SelectableLine("${item.name}（${item.code}）", item.id in assignSelectedClassIds.value) {
                            // Tapping a class adds its id if absent and removes it if present.
                            assignSelectedClassIds.value = if (item.id in assignSelectedClassIds.value) {
                                assignSelectedClassIds.value - item.id
                            } else {
                                assignSelectedClassIds.value + item.id
                            }
                        }
                    }
                }
            }
        )
    }

    // The pair is destructured so the dialog can show the teacher's name even though the
    // assignment is already set.
    pendingRevoke?.let { (assignment, staffName) ->
        AlertDialog(
            onDismissRequest = { pendingRevoke = null },
            confirmButton = {
                Button(
                    onClick = {
                        model.revokeStaffClasses(assignment.staffUserId, listOf(assignment.classId), "COUNSELOR")
                        pendingRevoke = null
                    },
                    enabled = !state.isLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = errorRed)
                ) { Text("确认撤销") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRevoke = null }, enabled = !state.isLoading) { Text("取消") }
            },
            title = { Text("撤销辅导员授权") },
            text = { Text("确认撤销 $staffName 在当前学年的辅导员班级授权吗？") }
        )
    }

    SectionTitle("辅导员管理")
    Text(
        "辅导员 = TEACHER 账号 + staff_class_assignments 中有效 COUNSELOR 班级授权。此处按教师聚合展示所有已授权辅导员。",
        color = textSecondary
    )
    Text(
        text = "已授权辅导员（${assignmentsByStaff.size}）",
        fontWeight = FontWeight.Bold,
        style = androidx.compose.material3.MaterialTheme.typography.titleSmall
    )
    // The spinner shows only when loading with no data yet. During a refresh, the existing cards
    // stay visible.
    if (state.isLoading && assignmentsByStaff.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    } else if (assignmentsByStaff.isEmpty()) {
        // With no assignments, a load error shows a retry hint instead of the empty-state text.
        EmptyAdminLine(
            if (state.error != null) "数据加载失败，请重试" else "暂未授权辅导员"
        )
    } else {
        // Teachers are sorted by staff id, so the cards keep a fixed order across recompositions.
        assignmentsByStaff.toList().sortedBy { it.first }.forEach { (staffId, assignments) ->
            val first = assignments.first()
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    Text(
                        first.staffName,
                        fontWeight = FontWeight.Bold,
                        style = androidx.compose.material3.MaterialTheme.typography.titleSmall
                    )
                    // A blank staff number shows a generic teacher-account label in its place.
                    Text(
                        first.staffNumber.ifBlank { "教师账号" },
                        color = textSecondary
                    )
                    assignments.forEach { assignment ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(assignment.className, fontWeight = FontWeight.Medium)
                                Text(assignment.classCode, color = textSecondary)
                            }
                            // The name is captured here with the assignment, so the revoke dialog
                            // does not need to look it up again.
                            TextButton(
                                onClick = { pendingRevoke = assignment to first.staffName },
                                enabled = !state.isLoading
                            ) { Text("撤销", color = errorRed) }
                        }
                    }
                    // Pre-selects the classes this teacher already holds as counselor.
                    Button(
                        onClick = {
                            counselorManagementContentOpenEditor(counselorAssignments, assignStaffId, assignSelectedClassIds, staffId)
                        },
                        enabled = !state.isLoading
                    ) { Text("管理班级") }
                }
            }
        }
    }
    // Counselor accounts: their management scope (a college or a class) and their status.
    scopeTarget?.let { counselor ->
        val scopeOptions = if (scopeType == "COLLEGE") {
            // The options depend on scopeType: colleges come from the catalog, with an empty list
            // when the catalog has not loaded yet, and classes come from assignableClasses.
            state.catalog?.colleges.orEmpty().map { it.id to it.name }
        } else {
            assignableClasses.map { it.id to "${it.name}（${it.code}）" }
        }
        AlertDialog(
            onDismissRequest = { scopeTarget = null },
            confirmButton = {
                Button(
                    onClick = {
                        model.assignCounselor(counselor.id, scopeType, scopeId)
                        scopeTarget = null
                    },
                    enabled = !state.isLoading && scopeId.isNotBlank()
                ) { Text("确认分配") }
            },
            dismissButton = {
                TextButton(onClick = { scopeTarget = null }) { Text("取消") }
            },
            title = { Text("分配管理范围") },
            text = {
                Column {
                    // Confirm is enabled only once an option is ticked, because scopeId must be
                    // non-blank.
                    Text("为 ${counselor.displayName} 选择负责的学院或班级。")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(selected = scopeType == "COLLEGE", onClick = { scopeType = "COLLEGE"; scopeId = "" }, label = { Text("学院") })
                        FilterChip(selected = scopeType == "CLASS", onClick = { scopeType = "CLASS"; scopeId = "" }, label = { Text("班级") })
                    }
                    scopeOptions.forEach { (id, name) ->
                        SelectableLine(name, scopeId == id) { scopeId = id }
                    }
                }
            }
        )
    }
    Text(
        text = "辅导员账号（${state.counselors.size}）",
        fontWeight = FontWeight.Bold,
        style = androidx.compose.material3.MaterialTheme.typography.titleSmall
    )
    // Counselor accounts are listed on their own, separately from the class assignments grouped
    // above.
    state.counselors.forEach { counselor ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                Text("${counselor.displayName} · ${counselor.account}", fontWeight = FontWeight.Bold)
                Text(counselor.email.ifBlank { counselor.status }, color = textSecondary)
                counselor.assignments.forEach { scope ->
                    Text("${scope.scopeType} · ${scope.scopeId} · ${scope.status}", color = textSecondary)
                }
                Row {
                    // The call passes status != ACTIVE. An ACTIVE counselor is sent false, which
                    // disables the account, and any other status is sent true, which enables it.
                    TextButton(
                        onClick = { model.setCounselorEnabled(counselor.id, counselor.status != "ACTIVE") },
                        enabled = !state.isLoading
                    ) { Text(if (counselor.status == "ACTIVE") "停用" else "启用") }
                    // Scope assignment is offered only to ACTIVE counselors. The dialog always
                    // reopens on COLLEGE with nothing selected.
                    TextButton(
                        onClick = { scopeTarget = counselor; scopeType = "COLLEGE"; scopeId = "" },
                        enabled = !state.isLoading && counselor.status == "ACTIVE"
                    ) { Text("分配范围") }
                }
            }
        }
    }
    state.message?.let { Text(it, color = successGreen, style = androidx.compose.material3.MaterialTheme.typography.bodySmall) }
    state.error?.let { Text(it, color = errorRed, style = androidx.compose.material3.MaterialTheme.typography.bodySmall) }
}

/**
 * One tickable line of a selection list; the whole row toggles.
 */
@Composable
private fun SelectableLine(text: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox ignores the new checked value and calls onClick, so the caller's toggle
        // alone decides the ticked state, the same as a tap on the row.
        Checkbox(checked = selected, onCheckedChange = { onClick() })
        Text(text)
    }
}

/**
 * Opens the class editor for staff member staffId, preselecting every class already assigned to that
 * member.
 */
private fun counselorManagementContentOpenEditor(
    assignments: List<RemoteStaffClassAssignment>,
    editorStaffId: MutableState<String>,
    selectedClassIds: MutableState<Set<String>>,
    staffId: String
) {
    // Gathers the ids of every class the teacher already holds in the given assignments; the
    // caller passes only the COUNSELOR ones.
    val matched = assignments.filter { it.staffUserId == staffId }
    val set: Set<String> = matched.map { it.classId }.toSet()
    // Both writes happen in the same click handler, so the dialog opens with its preselection
    // already in place.
    editorStaffId.value = staffId
    selectedClassIds.value = set
}

/**
 * Manages rank seasons: a create form for platform and school admins, a card for each season, and
 * one dialog for stage actions. The form fields and the dialog's reason and confirmation text use
 * rememberSaveable, so they survive activity recreation. editTarget uses plain remember, so an
 * open dialog closes on recreation. A season's action button stores (season, action) in
 * editTarget, and RankSeasonEditConfirm sends the action and clears it.
 */
@Composable
internal fun RankSeasonManagementContent(state: AdminWorkspaceUiState, currentRole: String, model: OperationsViewModel) {
    // Only platform and school admins may create and advance seasons
    val canManage = currentRole == "PLATFORM_ADMIN" || currentRole == "SCHOOL_ADMIN"
    // These seven texts make up the create form, and RankSeasonDraftForm receives them as
    // MutableState holders.
    val name = rememberSaveable { mutableStateOf("") }
    val semesterCode = rememberSaveable { mutableStateOf("") }
    val placementAt = rememberSaveable { mutableStateOf("") }
    val activeAt = rememberSaveable { mutableStateOf("") }
    val lockingAt = rememberSaveable { mutableStateOf("") }
    val settlementAt = rememberSaveable { mutableStateOf("") }
    val reviewEndsAt = rememberSaveable { mutableStateOf("") }
    val editTarget = remember { mutableStateOf<Pair<RemoteAdminRankSeason, String>?>(null) }
    val reason = rememberSaveable { mutableStateOf("") }
    val confirmation = rememberSaveable { mutableStateOf("") }
    // Holds the form's current validation message; it is passed to RankSeasonDraftForm together
    // with the fields.
    val validationError = rememberSaveable { mutableStateOf("") }

    // A non-null pair shows the edit dialog, and setting editTarget back to null closes it.
    val pair = editTarget.value
    // Season and action are read from the pair once, so all four dialog slots see the same target.
    if (pair != null) {
        val season = pair.first
        val action = pair.second
        AlertDialog(
            onDismissRequest = {
                if (!state.isLoading) {
                    // Only closes the dialog, and a tap outside is ignored while a request is
                    // loading.
                    editTarget.value = null
                }
            },
            confirmButton = {
                RankSeasonEditConfirm(state, action, season, model, reason, confirmation, editTarget)
            },
            dismissButton = {
                RankSeasonEditDismiss(state, reason, confirmation, editTarget)
            },
            title = {
                RankSeasonEditTitle(action)
            },
            text = {
                RankSeasonEditText(season, reason, action, confirmation)
            }
        )
    }

    SectionTitle("\u5b66\u671f\u8d5b\u5b63\u4e0e\u6bb5\u4f4d")
    Text(
        text = "\u4e00\u4e2a\u6b63\u5f0f\u5b66\u671f\u5bf9\u5e94\u4e00\u4e2a\u72ec\u7acb\u8d5b\u5b63\u3002\u5b66\u751f\u79ef\u5206\u3001\u664b\u964d\u7ea7\u3001\u5386\u53f2\u6700\u9ad8\u6bb5\u4f4d\u3001\u8f6f\u91cd\u7f6e\u4e0e\u6700\u7ec8\u6392\u540d\u5168\u90e8\u7531\u670d\u52a1\u7aef\u8ba1\u7b97\u3002",
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium
    )

    // Non-managers see the season list but not the create card.
    if (canManage) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = cardWhite),
            border = CardDefaults.outlinedCardBorder()
        ) {
            RankSeasonCreateContent(name, semesterCode, placementAt, activeAt, lockingAt, settlementAt, reviewEndsAt, state, validationError, model)
        }
    }

    if (state.rankSeasons.isEmpty()) {
        EmptyAdminLine("\u5c1a\u672a\u521b\u5efa\u6b63\u5f0f\u5b66\u671f\u8d5b\u5b63")
    } else {
        for (season in state.rankSeasons) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(containerColor = cardWhite),
                border = CardDefaults.outlinedCardBorder()
            ) {
                // canManage is passed on, so a season card hides its action buttons for other
                // roles.
                RankSeasonItemContent(season, canManage, state, editTarget)
            }
        }
    }

    // The message and the error are read into locals so the null checks apply to a stable value.
    val message = state.message
    if (message != null) {
        Text(
            text = message,
            color = successGreen,
            style = MaterialTheme.typography.bodySmall
        )
    }

    val error = state.error
    if (error != null) {
        Text(
            text = error,
            color = errorRed,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Card body of the season create form: the draft form lives in RankSeasonDraftForm.
 */
@Composable
private fun ColumnScope.RankSeasonCreateContent(
    name: MutableState<String>,
    semesterCode: MutableState<String>,
    placementAt: MutableState<String>,
    activeAt: MutableState<String>,
    lockingAt: MutableState<String>,
    settlementAt: MutableState<String>,
    reviewEndsAt: MutableState<String>,
    state: AdminWorkspaceUiState,
    validationError: MutableState<String>,
    model: OperationsViewModel
) {
    // The draft form is built from the same state holders on each recomposition, and its Content
    // is drawn inside this ColumnScope.
    with(RankSeasonDraftForm(name, semesterCode, placementAt, activeAt, lockingAt, settlementAt, reviewEndsAt, state, validationError, model)) {
        Content()
    }
}

/**
 * One season card: stage times and the buttons that open the action dialog (next stage, publish).
 */
@Composable
private fun RankSeasonItemContent(
    season: RemoteAdminRankSeason,
    canManage: Boolean,
    state: AdminWorkspaceUiState,
    target: MutableState<Pair<RemoteAdminRankSeason, String>?>
) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(season.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Text(
            "${season.semesterCode} · ${rankSeasonStatusLabel(season.status)} · 参与 ${season.participantCount} 人",
            color = textSecondary,
            style = MaterialTheme.typography.bodySmall
        )
        // The five stage start times are shown exactly as the server returned them.
        Text(
            "定级 ${season.placementStartsAt} · 正式 ${season.activeStartsAt} · 锁定 ${season.lockingStartsAt} · 结算 ${season.settlementStartsAt} · 公示结束 ${season.publicReviewEndsAt}",
            color = textSecondary,
            style = MaterialTheme.typography.bodySmall
        )
        // The frozen marker appears only when writeFrozen is true. A null publishedAt shows the
        // unpublished label instead of a time.
        Text(
            "规则版本 ${season.ruleVersion}${if (season.writeFrozen) " · 积分已冻结" else ""} · ${season.publishedAt?.let { "已发布 $it" } ?: "未发布"}",
            color = textSecondary,
            style = MaterialTheme.typography.bodySmall
        )
        if (canManage) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // rankSeasonNextAction returns null for ARCHIVED and for any unknown status, so
                // such seasons get no next-stage button.
                rankSeasonNextAction(season.status)?.let { action ->
                    TextButton(onClick = { target.value = season to action }, enabled = !state.isLoading) {
                        Text(rankSeasonActionLabel(action))
                    }
                }
                // Publishing is offered separately from the stages, for any season with no
                // publishedAt, whatever its status.
                if (season.publishedAt == null) {
                    TextButton(onClick = { target.value = season to "PUBLISH" }, enabled = !state.isLoading) {
                        Text(rankSeasonActionLabel("PUBLISH"))
                    }
                }
            }
        }
    }
}

/**
 * Sends the stage action with its reason and the typed season key, then clears and closes the dialog.
 */
@Composable
private fun RankSeasonEditConfirm(
    state: AdminWorkspaceUiState,
    action: String,
    season: RemoteAdminRankSeason,
    model: OperationsViewModel,
    reason: MutableState<String>,
    confirmation: MutableState<String>,
    target: MutableState<Pair<RemoteAdminRankSeason, String>?>
) {
    // Enabled only when the trimmed reason has at least 2 characters and the trimmed confirmation
    // equals seasonKey exactly. With the key 2026-FALL, " 2026-FALL " passes but "2026-fall" does
    // not. The trimmed values are sent, and then both fields and the target are cleared.
    TextButton(
        onClick = {
            model.transitionRankSeason(season.id, action, reason.value.trim(), confirmation.value.trim())
            reason.value = ""
            confirmation.value = ""
            target.value = null
        },
        enabled = !state.isLoading && reason.value.trim().length >= 2 && confirmation.value.trim() == season.seasonKey
    ) { Text("确认") }
}

@Composable
private fun RankSeasonEditDismiss(
    state: AdminWorkspaceUiState,
    reason: MutableState<String>,
    confirmation: MutableState<String>,
    target: MutableState<Pair<RemoteAdminRankSeason, String>?>
) {
    // Clears both texts along with the target, so the next dialog starts empty.
    TextButton(
        onClick = {
            reason.value = ""
            confirmation.value = ""
            target.value = null
        },
        enabled = !state.isLoading
    ) { Text("取消") }
}

@Composable
private fun RankSeasonEditTitle(action: String) {
    Text(rankSeasonActionLabel(action))
}

@Composable
private fun RankSeasonEditText(
    season: RemoteAdminRankSeason,
    reason: MutableState<String>,
    action: String,
    confirmation: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shows the step as current status label → action label.
        Text("${season.name}：${rankSeasonStatusLabel(season.status)} → ${rankSeasonActionLabel(action)}")
        // The reason is cut to 200 characters as the user types.
        OutlinedTextField(
            value = reason.value,
            onValueChange = { reason.value = it.take(200) },
            label = { Text("操作原因") },
            modifier = Modifier.fillMaxWidth()
        )
        // Cut to 64 characters; the label shows the exact key the confirm button compares against.
        OutlinedTextField(
            value = confirmation.value,
            onValueChange = { confirmation.value = it.take(64) },
            label = { Text("输入赛季标识 ${season.seasonKey} 以确认") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

// Maps a season status to the action that advances it to the next stage
private fun rankSeasonNextAction(status: String): String? {
    // Following these pairs gives the full stage order: NOT_STARTED, PLACEMENT, ACTIVE, LOCKING,
    // SETTLING, PUBLIC_REVIEW, ENDED, and then ARCHIVE. ARCHIVED has no entry, so it has no next
    // action.
    return when (status) {
        "SETTLING" -> "START_REVIEW"
        "PUBLIC_REVIEW" -> "END"
        "NOT_STARTED" -> "START_PLACEMENT"
        "ENDED" -> "ARCHIVE"
        "PLACEMENT" -> "START_ACTIVE"
        "LOCKING" -> "SETTLE"
        "ACTIVE" -> "START_LOCKING"
        else -> null
    }
}

/**
 * An unknown status is shown as its raw code.
 */
private fun rankSeasonStatusLabel(status: String): String = when (status) {
    "NOT_STARTED" -> "未开始"
    "PLACEMENT" -> "定级中"
    "ACTIVE" -> "进行中"
    "LOCKING" -> "即将结算"
    "SETTLING" -> "结算中"
    "PUBLIC_REVIEW" -> "公示中"
    "ENDED" -> "已结束"
    "ARCHIVED" -> "已归档"
    else -> status
}

/**
 * An unknown action code is shown as it is.
 */
private fun rankSeasonActionLabel(action: String): String = when (action) {
    "START_PLACEMENT" -> "开启定级"
    "START_ACTIVE" -> "开始正式赛季"
    "START_LOCKING" -> "冻结积分并核查"
    "SETTLE" -> "执行幂等结算"
    "START_REVIEW" -> "进入公示期"
    "END" -> "结束赛季"
    "ARCHIVE" -> "归档赛季"
    "PUBLISH" -> "发布赛季"
    else -> action
}

internal fun normalizeRankSemesterCode(value: String): String {
    // Root locale keeps uppercasing the same on every device language.
    val trimmed = value.trim().uppercase(Locale.ROOT)
    // AUTUMN 统一按 FALL 处理。
    return trimmed
        .replace(Regex("[‐‑‒–—―−]"), "-")
        .replace(Regex("-AUTUMN$"), "-FALL")
}

/**
 * Returns the first failing rule's message, or null when the draft is acceptable. Checks run in
 * order: name length, then semester format, then time parsing, then time order.
 */
internal fun validateRankSeasonDraft(name: String, semesterCode: String, times: List<String>): String? {
    // The length is counted after trimming, so "A " fails.
    if (name.trim().length < 2) return "赛季名称至少需要 2 个字符"
    // The whole code must match four digits, a hyphen and one of four uppercase seasons. A code
    // that has not gone through normalizeRankSemesterCode, such as 2026-AUTUMN or a lowercase
    // season, fails here.
    if (!Regex("""\d{4}-(SPRING|SUMMER|FALL|WINTER)""").matches(semesterCode)) {
        return "学期编码应为年份-季节；AUTUMN 会自动按 FALL 处理"
    }
    // Every time must carry a zone offset; OffsetDateTime.parse fails without one, and the failure
    // becomes a null here.
    val parsed = times.map { raw -> runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull() }
    if (parsed.any { it == null }) {
        return "阶段时间须使用带时区的 ISO 8601 格式，例如 2026-09-01T00:00:00+08:00"
    }
    val epochs = parsed.filterNotNull()
    // Adjacent pairs must strictly increase, in list order. For example, epochs [100, 200, 200]
    // fail because 200 <= 200. An empty or single-element list passes.
    if (epochs.zipWithNext().any { (a, b) -> b <= a }) {
        return "阶段时间必须严格递增：定级 < 正式 < 锁定 < 结算 < 公示结束"
    }
    return null
}

/**
 * Manages evaluation periods: a draft creation form, then one card per period with
 * status-dependent actions that open a shared confirmation dialog. actionTarget holds (period,
 * action), and a non-null value shows the dialog. reason is the only extra input, and only CLOSE
 * and REVOKE_ANONYMOUS_APPROVALS ask for it.
 */
@Composable
internal fun EvaluationPeriodManagementContent(
    state: AdminWorkspaceUiState,
    role: String,
    model: OperationsViewModel
) {
    var name by rememberSaveable { mutableStateOf("") }
    var starts by rememberSaveable { mutableStateOf("") }
    var ends by rememberSaveable { mutableStateOf("") }
    var actionTarget by remember { mutableStateOf<Pair<RemoteEvaluationPeriod, String>?>(null) }
    var reason by rememberSaveable { mutableStateOf("") }
    val canManage = role == "PLATFORM_ADMIN" || role == "SCHOOL_ADMIN"

    // Confirm is always enabled for PUBLISH and DELETE. CLOSE and REVOKE_ANONYMOUS_APPROVALS need
    // a trimmed reason of at least 2 characters.
    actionTarget?.let { (period, action) ->
        AlertDialog(
            onDismissRequest = {
                actionTarget = null
            },
            confirmButton = {
                TextButton(
                    enabled = action == "PUBLISH" || action == "DELETE" || reason.trim().length >= 2,
                    onClick = {
                        // The dialog's action code (PUBLISH, CLOSE, REVOKE_ANONYMOUS_APPROVALS,
                        // DELETE) is the transition sent; PUBLISH and DELETE send a blank reason.
                        model.transitionEvaluationPeriod(period.id, action, reason.trim())
                        // Both values are cleared after the action, so the next dialog starts
                        // with an empty reason.
                        actionTarget = null
                        reason = ""
                    },
                ) { Text("确认") }
            },
            dismissButton = {
                TextButton(onClick = {
                    actionTarget = null
                    reason = ""
                }) { Text("取消") }
            },
            title = {
                Text(
                    when (action) {
                        "PUBLISH" -> "确认发布"
                        "CLOSE" -> "确认关闭"
                        "REVOKE_ANONYMOUS_APPROVALS" -> "确认撤回聚合双人复核"
                        "DELETE" -> "确认删除草稿"
                        else -> "确认操作"
                    },
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each action gets its own explanation text, and unknown actions get none.
                    Text(
                        when (action) {
                            "PUBLISH" -> "发布后，本校选修资格学生将可在原生评教页看到它。"
                            "CLOSE" -> "关闭会立即拒绝评教提交；已有聚合报告仍需等待最小样本量才能展示。"
                            "REVOKE_ANONYMOUS_APPROVALS" ->
                                "撤回会保留历史双人复核记录，并立刻使已有聚合报告下架；如需继续展示，必须重新执行一对一双人审核。"
                            "DELETE" -> "删除仅限尚未有审核和提交记录的草稿；该操作不可恢复。"
                            else -> ""
                        },
                    )
                    // REVOKE_ANONYMOUS_APPROVALS gets an extra note shown in smaller secondary
                    // text.
                    if (action == "REVOKE_ANONYMOUS_APPROVALS") {
                        Text(
                            "提交影子预览请求会在需要时将学生评论（不含可回溯身份字段）发送到所配置的模型服务。预览不会自动发布，也不会自动放宽最小样本量。",
                            color = textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The reason field appears only for the two actions that require it; it is a
                    // multi-line field.
                    if (action == "CLOSE" || action == "REVOKE_ANONYMOUS_APPROVALS") {
                        OutlinedTextField(
                            value = reason,
                            onValueChange = { reason = it },
                            label = { Text("操作原因") },
                            singleLine = false,
                        )
                    }
                }
            },
        )
    }

    SectionTitle("评教周期管理")
    Text(
        "评教对象、资格、截止与匿名聚合均在服务端校验。管理员仅能查看完成进度和受最小样本量保护的统计，不能从此页追溯学生身份。",
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Other roles see only this note. The return skips the form and the period list entirely.
    if (!canManage) {
        EmptyAdminLine("仅超级管理员和学校管理员可创建、发布、关闭或撤回本校评教周期。")
        return
    }
    Card(
        colors = CardDefaults.cardColors(containerColor = brandTealLight),
        content = {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("创建评教草稿", fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("周期名称，例如 2026 春季课程评教") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "使用带时区偏移的 ISO 8601 时间，且开始时间必须早于结束时间。",
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = starts,
                onValueChange = { starts = it },
                label = { Text("开始：2026-09-01T00:00:00+08:00") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = ends,
                onValueChange = { ends = it },
                label = { Text("结束：2026-09-15T23:59:59+08:00") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Only the trimmed name length is checked here; the start and end texts are sent
            // exactly as typed. All three fields are cleared right after the call, before the
            // model reports success or error.
            Button(
                enabled = !state.isLoading && name.trim().length >= 2,
                onClick = {
                    model.createEvaluationPeriod(name, starts, ends)
                    name = ""; starts = ""; ends = ""
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("保存草稿") }
            // The workspace message and error are shown inside the create card.
            state.message?.let { Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall) }
            state.error?.let { Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall) }
        }
    },
    )
    // Each period gets a card, with its key, status label, window, progress and the actions for
    // its status.
    if (state.evaluationPeriods.isEmpty()) EmptyAdminLine(
        "暂无评教周期。创建并发布后，符合选课资格的学生才会在原生评教入口看到课程。",
    ) else
        state.evaluationPeriods.forEach { period ->
            Card(content = {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(period.periodKey, fontWeight = FontWeight.SemiBold)
                Text("状态：${evaluationStatusLabel(period.status)}", color = textSecondary)
                Text("窗口：${period.startsAt} 至 ${period.deadlineAt}", color = textSecondary)
                run {
                    // Progress comes from the submission and eligible counts; no rate is shown
                    // as more than 100%.
                    val remainingCount = (period.eligibleCount - period.submissionCount).coerceAtLeast(0)
                    // Integer division rounds down, and eligibleCount 0 gives 0%. For example, 7
                    // submissions of 9 eligible gives 700 / 9 = 77%, with 2 remaining. 12 of 10
                    // gives 100% and 0 remaining.
                    val completionRate = if (period.eligibleCount > 0) (period.submissionCount * 100 / period.eligibleCount).coerceAtMost(100) else 0
                    Text(
                        "进度：已完成 ${period.submissionCount}/${period.eligibleCount}，保留 ${remainingCount}，完成率 ${completionRate}%",
                        color = textSecondary,
                    )
                    Text(
                        "匿名聚合以服务端阈值为准，当前未使用退化统计。",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "完成数据仅展示范围用于进度管理，不包含课程或单个学生明细。",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // DRAFT offers publish and delete, PUBLISHED offers close and revoke, and CLOSED
                // offers revoke only. Any other status shows no buttons.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (period.status == "DRAFT") {
                        TextButton(onClick = { actionTarget = period to "PUBLISH" }) { Text("发布") }
                        TextButton(onClick = { actionTarget = period to "DELETE" }) { Text("删除草稿") }
                    }
                    if (period.status == "PUBLISHED") {
                        TextButton(onClick = { actionTarget = period to "CLOSE" }) { Text("关闭") }
                    }
                    if (period.status == "PUBLISHED" || period.status == "CLOSED") {
                        TextButton(onClick = {
                            actionTarget = period to "REVOKE_ANONYMOUS_APPROVALS"
                        }) { Text("撤回聚合双人复核") }
                    }
                }
            }
        },
        )
        }
}

/**
 * An unknown status is shown as its raw code.
 */
private fun evaluationStatusLabel(status: String): String = when (status) {
    "DRAFT" -> "草稿"
    "PUBLISHED" -> "进行中"
    "CLOSED" -> "已关闭"
    else -> status
}

/**
 * AdminPageContent passes the number of evaluation periods as count.
 */
@Composable
fun SchoolCatalogContent(schoolName: String, schoolCode: String, count: Int) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(52.dp).background(brandTealLight, RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
                Text("校评", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = violetDeep)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(schoolName, fontWeight = FontWeight.ExtraBold, fontSize = 17.sp)
                Text("学校代码 $schoolCode · 评教周期 $count 项", color = textFaint, fontSize = 12.sp)
            }
        }
    }
}

// Organization management content: the school, college and class catalog state, the item dialogs,
// and the parsing of the bulk import text into rows.
@Composable
fun OrganizationManagementContent(
    title: String,
    type: String,
    state: AdminWorkspaceUiState,
    currentRole: String,
    operationsViewModel: OperationsViewModel,
) {
    // The catalog may be null before the first load, and every read below falls back to empty text
    // or an empty list.
    val catalog = state.catalog
    // A platform admin may manage every type. A school admin may manage colleges and classes but
    // not schools.
    val canManage = currentRole == "PLATFORM_ADMIN" ||
        (currentRole == "SCHOOL_ADMIN" && type != "SCHOOL")
    val isPlatform = currentRole == "PLATFORM_ADMIN"
    // Any type other than SCHOOL or COLLEGE is treated as classes.
    val rows = when (type) {
        "SCHOOL" -> catalog?.schools.orEmpty()
        "COLLEGE" -> catalog?.colleges.orEmpty()
        else -> catalog?.classes.orEmpty()
    }
    // Keyed on type, so switching between the school, college and class pages clears the create
    // form.
    val codeState = remember(type) { mutableStateOf("") }
    val nameState = remember(type) { mutableStateOf("") }
    // Also keyed on the catalog's school code, so a newly loaded catalog resets the default to its
    // first school id.
    val schoolCodeState = remember(catalog?.schoolCode, type) { mutableStateOf(catalog?.schools?.firstOrNull()?.id.orEmpty()) }
    // Keyed on type only, so it takes the first college id available when this type is first
    // shown.
    val collegeCodeState = remember(type) { mutableStateOf(catalog?.colleges?.firstOrNull()?.id.orEmpty()) }
    // The enrollment year starts with this default text.
    val yearState = remember(type) { mutableStateOf("2025") }
    val bulkTextState = remember(type) { mutableStateOf("") }
    val bulkText by bulkTextState
    // Unlike the form, these three holders are not keyed on type, so they keep their values across
    // type changes.
    val editingItemState = remember { mutableStateOf<RemoteAdminCatalogItem?>(null) }
    val deletingItemState = remember { mutableStateOf<RemoteAdminCatalogItem?>(null) }
    val editNameState = remember { mutableStateOf("") }
    var editingItem by editingItemState
    var deletingItem by deletingItemState
    var editName by editNameState
    // Save requires a non-blank name and manage rights, and it sends the trimmed name. A tap
    // outside is ignored while a request is loading.
    editingItem?.let { item ->
        AlertDialog(
            onDismissRequest = {
                if (!state.isLoading) {
                    editingItem = null
                }
            },
            title = { Text("修改$title") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("编号：${item.code}", color = textSecondary, fontSize = 13.sp)
                    OutlinedTextField(
                        value = editName,
                        onValueChange = { editName = it },
                        label = { Text("名称") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        operationsViewModel.updateOrganizationName(type, item.id, editName.trim())
                        editingItem = null
                        editName = ""
                    },
                    enabled = !state.isLoading && canManage && editName.isNotBlank(),
                ) { Text("保存") }
            },
            dismissButton = {
                TextButton(
                    onClick = { editingItem = null; editName = "" },
                    enabled = !state.isLoading,
                ) { Text("取消") }
            },
        )
    }
    // The delete confirmation names the item, and confirming sends its id with the current type.
    deletingItem?.let { item ->
        AlertDialog(
            onDismissRequest = { if (!state.isLoading) deletingItem = null },
            title = { Text("删除$title") },
            text = { Text("确认删除「${item.name}」？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        operationsViewModel.deleteOrganization(type, item.id)
                        deletingItem = null
                    },
                    enabled = !state.isLoading && canManage,
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deletingItem = null }, enabled = !state.isLoading) { Text("取消") }
            },
        )
    }
    // Each non-blank line becomes a row object; malformed lines carry their 1-based line number under "_invalid".
    val preview = remember(bulkText) {
        // Blank lines are skipped only after indexing, so the reported line numbers match the
        // positions in the text. Both ASCII and full-width commas split columns. For example,
        // "class,C01,Class One,S01,COL01,2025" becomes a CLASS row. "college,C02" has 2 columns,
        // so it is recorded as invalid with its line number.
        bulkText.lineSequence().mapIndexedNotNull { index, raw ->
            if (raw.trim().isBlank()) return@mapIndexedNotNull null
            val cols = raw.split(',', '，').map { it.trim() }
            // A row needs 3 to 6 columns and a known type (case-insensitive), and its code and
            // name must be non-blank. Missing trailing columns become empty strings. The row type
            // is not compared with the page type.
            if (cols.size !in 3..6 || cols[0].uppercase() !in setOf("SCHOOL", "COLLEGE", "CLASS") || cols[1].isBlank() || cols[2].isBlank()) {
                JSONObject().put("_invalid", index + 1)
            } else {
                JSONObject()
                    .put("type", cols[0].uppercase())
                    .put("code", cols[1])
                    .put("name", cols[2])
                    .put("schoolCode", cols.getOrNull(3).orEmpty())
                    .put("collegeCode", cols.getOrNull(4).orEmpty())
                    .put("enrollmentYear", cols.getOrNull(5).orEmpty())
            }
        }.toList()
    }
    // Invalid rows carry only their line number, and the valid rows are passed on as JSON objects.
    val invalidRows = preview.filter { it.has("_invalid") }.map { it.optInt("_invalid") }
    val validRows = preview.filterNot { it.has("_invalid") }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Row(Modifier.padding(start = 16.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The count is the number of catalog rows of the current type.
            Text("$title${rows.size} 条", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Refresh reloads the whole admin workspace, not just this catalog.
            TextButton(onClick = { operationsViewModel.loadAdminWorkspace() }, enabled = !state.isLoading) {
                Text("刷新", fontSize = 12.sp)
            }
        }
        // Batch import is offered to the platform (super) admin only, as the body's hint says.
        OrganizationManagementContentBody(
            title, type, currentRole, canManage, codeState, nameState, catalog,
            schoolCodeState, collegeCodeState, yearState, state, operationsViewModel,
            isPlatform, bulkTextState, invalidRows, validRows, rows,
            editingItemState, editNameState, deletingItemState
        )(this)
    }
}

@Composable
fun AnnouncementManagementContent(
    state: AdminWorkspaceUiState,
    operationsViewModel: OperationsViewModel
) {
    // The form state is held here and handed to the card body, so it survives the body's
    // recomposition and the body's reset after publishing reaches it.
    val title = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val highlightText = remember { mutableStateOf("") }
    // The default background equals the first background option, so that chip starts selected.
    val backgroundColor = remember { mutableStateOf("#FFFFFF") }
    // The default text colour equals the first text colour option.
    val textColor = remember { mutableStateOf("#111111") }
    val imageUrl = remember { mutableStateOf("") }
    val imageUrls = remember { mutableStateOf(emptyList<String>()) }
    // The scope kind, target mode and audience start at the first entry of their option lists.
    val scopeKind = remember { mutableStateOf("SCHOOL_ANNOUNCEMENT") }
    val targetMode = remember { mutableStateOf("ALL_STUDENTS") }
    val audience = remember { mutableStateOf("ALL_STUDENTS") }
    val targetQuery = remember { mutableStateOf("") }
    val level = remember { mutableStateOf("NORMAL") }
    val pinned = remember { mutableStateOf(false) }
    val forceRead = remember { mutableStateOf(false) }
    // The duration is kept as text and starts at 24 hours.
    val durationHours = remember { mutableStateOf("24") }

    // In every option list, the first value of each pair is the code stored in state, and the
    // second is the chip label.
    val scopeOptions = listOf(
        "SCHOOL_ANNOUNCEMENT" to "学校公告",
        "COLLEGE_ANNOUNCEMENT" to "学院公告",
        "ACTIVITY" to "活动通知",
        "SYSTEM" to "系统通知"
    )
    val targetOptions = listOf(
        "ALL_STUDENTS" to "全校学生",
        "GRADE" to "指定年级",
        "CLASS" to "指定班级",
        "STUDENTS" to "指定学生",
        "ADMINS" to "管理员",
        "ROLES" to "指定角色"
    )
    // Background and text colours are stored as hex strings; the preview card parses them with
    // adminSafeColor.
    val backgroundOptions = listOf(
        "#FFFFFF" to "白",
        "#F0FDF4" to "绿",
        "#EFF6FF" to "蓝",
        "#FFF7ED" to "橙",
        "#FAF5FF" to "紫"
    )
    val textOptions = listOf(
        "#111111" to "黑",
        "#047857" to "绿",
        "#2563EB" to "蓝",
        "#EA580C" to "橙",
        "#C026D3" to "紫"
    )

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = CardWhite),
        border = CardDefaults.outlinedCardBorder(false)
    ) {
        AnnouncementManagementCardContent(
            state, operationsViewModel, title, content, highlightText,
            backgroundOptions, backgroundColor, textOptions, textColor, imageUrl, imageUrls,
            scopeOptions, scopeKind, targetOptions, targetMode, audience, targetQuery,
            level, pinned, forceRead, durationHours
        )
    }
}

@Composable
fun AnnouncementAdminRow(
    announcement: RemoteAdminAnnouncement,
    onCancel: () -> Unit,
    onExtend: (Int) -> Unit
) {
    // Each row keeps its own hours text, keyed on the announcement: rows are emitted by forEach
    // with no key, so the text must not follow the row's position in the list.
    var hours by remember(announcement.id) { mutableStateOf("24") }
    // An announcement counts as cancelled if it has a cancel time or the CANCELLED status.
    val cancelled = announcement.cancelledAt != null || announcement.status == "CANCELLED"
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = if (cancelled) {
                Color(0xFFFFF7F7)
            } else {
                // A cancelled row always uses the fixed reddish tint. Other rows use their own
                // background colour when it parses, and a neutral one otherwise.
                announcement.backgroundColor?.let { adminSafeColor(it, Color(0xFFF8FAF9)) } ?: Color(0xFFF8FAF9)
            }
        ),
        border = CardDefaults.outlinedCardBorder(false)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Two small swatches show the announcement's background and accent colours, each
                // falling back when missing or unparseable.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Box(Modifier.size(14.dp).background(announcement.backgroundColor?.let { adminSafeColor(it, CardWhite) } ?: CardWhite)); Box(Modifier.size(14.dp).background(announcement.accentColor?.let { adminSafeColor(it, GrayDark) } ?: GrayDark)); Text(announcement.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = Color.Black) }
                AssistChip(onClick = {}, label = { Text(announcement.audience) })
            }
            // The highlight text replaces the body when present.
            Text(announcement.highlightText ?: announcement.body, style = MaterialTheme.typography.bodySmall, color = GrayMedium)
            // A blank createdAt shows "immediately", and a null or blank expiresAt shows "no
            // limit".
            Text(
                "${announcement.notificationType} · ${announcement.recipientCount} 人 · ${announcement.createdAt.ifBlank { "立即" }} -> ${announcement.expiresAt.orEmpty().ifBlank { "无限制" }}",
                style = MaterialTheme.typography.labelSmall,
                color = Color.Gray
            )
            // Cancelled announcements can no longer be cancelled or extended
            if (!cancelled) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CompactActionButton("撤销", onCancel)
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only digits are kept, up to 4 of them, so the largest value is 9999 hours.
                    OutlinedTextField(hours, { hours = it.filter(Char::isDigit).take(4) }, label = { Text("小时") }, modifier = Modifier.weight(1f), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    // Empty text falls back to 24. "0" is passed on as 0, because only non-numbers
                    // fall back.
                    Button({ onExtend(hours.toIntOrNull() ?: 24) }, modifier = Modifier.weight(1f)) { Text("延长") }
                }
            }
        }
    }
}

/**
 * A small outlined action button for list rows.
 */
@Composable
fun CompactActionButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) { Text(text, style = MaterialTheme.typography.labelMedium) }
}

@Composable
fun AnnouncementPreviewCard(
    title: String,
    content: String,
    highlightText: String,
    backgroundColor: String,
    accentColor: String,
    imageUrls: List<String>
) {
    // The colours are parsed through adminSafeColor, so half-typed hex text falls back to the card
    // colour instead of failing.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = adminSafeColor(backgroundColor, cardWhite)
        ),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A parseable accent colours both the pill and its text; otherwise they fall back to
            // soft pink and pink.
            StatusPill(highlightText, adminSafeColor(accentColor, softPink), adminSafeColor(accentColor, romanticPink))
            Text(title, color = Color(0xFF302339), fontWeight = FontWeight.ExtraBold)
            Text(content, color = Color(0xFF777085))
            // Only the number of images is shown, not the images themselves.
            if (imageUrls.isNotEmpty()) Text("公告图：${imageUrls.size} 张", color = Color(0xFF777085), fontWeight = FontWeight.Bold)
        }
    }
}

// Parses a hex colour string, falling back to the given colour when it cannot be parsed.
fun adminSafeColor(hex: String, fallback: Color): Color {
    // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws on anything else. For
    // example, "#12" or an empty string gives the fallback.
    return runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(fallback)
}

/**
 * Rare pet grants and coin adjustments. Every field is local text state until a button is pressed.
 */
@Composable
fun PetAssetAdminContent(state: AdminWorkspaceUiState, operationsViewModel: OperationsViewModel) {
    val query = remember { mutableStateOf("") }
    val targetUserId = remember { mutableStateOf("") }
    val selectedSpeciesId = remember { mutableStateOf("") }
    // The coin amount starts as the text 100, and the reason starts with a default note; both are
    // sent only when a button is pressed.
    val deltaCoins = remember { mutableStateOf("100") }
    val reason = remember { mutableStateOf("管理员资产调整") }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder()
    ) {
        PetAssetAdminCardContent(state, operationsViewModel, query, targetUserId, selectedSpeciesId, deltaCoins, reason)
    }
}

@Composable
internal fun RareRuleCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF111111))
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("稀有发放规则", fontWeight = FontWeight.ExtraBold, color = textPrimary)
            // The rule text is fixed and does not depend on workspace data.
            Text("稀有小象和稀有恐龙只能由管理员发放；普通免费发放只给小仓鼠、猫咪、小熊猫和小狐狸。")
        }
    }
}

@Composable
internal fun RarePetGrantRow(
    title: String,
    subtitle: String,
    highlighted: Boolean,
    onClick: () -> Unit
) {
    // The whole card is clickable. Highlighting switches to a lighter background and a pink title.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = Color(if (highlighted) 0xFF1F1F1F else 0xFF111111)
        ),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(
                text = title,
                color = if (highlighted) romanticPinkDark else textPrimary,
                fontWeight = FontWeight.ExtraBold
            )
            Text(subtitle, color = textSecondary, fontSize = 13.sp)
        }
    }
}

@Composable
fun AdminHomePage(
    summary: AdminDashboardSummary,
    title: String,
    subtitle: String,
    highlighted: Boolean
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(
            containerColor = cardWhite
        ),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A highlighted card uses the yellow pill; otherwise the pill uses the neutral scheme.
            StatusPill("今日建议", if (highlighted) yellowSoft else cardLight, if (highlighted) Color(0xFF8A610E) else textSecondary)
            Text(title, color = textPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
            Text(subtitle, color = textSecondary, fontSize = 13.sp)
            HorizontalDivider(color = borderColor)
            // Every count comes straight from the summary, with no formatting beyond toString.
            AdminMetricRow("用户总数", summary.totalUsers.toString())
            AdminMetricRow("待审核用户", summary.pendingReviewUsers.toString())
            // Schools, colleges and classes are shown on one line.
            AdminMetricRow("学校 / 学院 / 班级", "${summary.schools} / ${summary.colleges} / ${summary.classes}")
            AdminMetricRow("待处理请假", summary.pendingLeaves.toString())
            AdminMetricRow("教师申诉", summary.teacherAppeals.toString())
            AdminMetricRow("待审成长记录", summary.pendingGrowthSubmissions.toString())
            AdminMetricRow("进行中赛季", summary.activeRankSeasons.toString())
        }
    }
}

/**
 * A small rounded label; the colours default to the neutral card scheme.
 */
@Composable
fun StatusPill(text: String, container: Color = cardLight, content: Color = textSecondary) {
    // The background is drawn before the padding, so the colour covers the padding. A 50 percent
    // corner radius gives round ends.
    Text(
        text = text,
        modifier = Modifier
            .background(container, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = content,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * One label/value line of the dashboard summary.
 */
@Composable
private fun AdminMetricRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = textPrimary, fontWeight = FontWeight.Bold)
    }
}

// Lists current admins, grants a permanent admin role to a member and revokes one after confirmation.
@Composable
fun AdminManagementContent(
    state: AdminWorkspaceUiState,
    currentRole: String,
    operationsViewModel: OperationsViewModel
) {
    // Any role containing ADMIN counts as an admin. Every other user is offered as a grant
    // candidate.
    val admins = state.users.filter { it.role.contains("ADMIN") }
    val students = state.users.filter { it.role != "PLATFORM_ADMIN" && !it.role.contains("ADMIN") }
    // Only a platform admin can grant school admin.
    val targetRoles = if (currentRole == "PLATFORM_ADMIN") {
        listOf("SCHOOL_ADMIN" to "学校管理员", "COLLEGE_ADMIN" to "学院管理员")
    } else {
        listOf("COLLEGE_ADMIN" to "学院管理员")
    }
    // Keyed on currentRole, so the selection resets to the first offered role when the caller's
    // role changes.
    val selectedRole = remember(currentRole) { mutableStateOf(targetRoles.first().first) }
    // A blank id means no user is selected.
    val selectedUserId = remember { mutableStateOf("") }
    // A non-null admin shows the revoke confirmation dialog; null hides it.
    val pendingRevoke = remember { mutableStateOf<RemoteAdminUser?>(null) }
    // Copied to a local val so the dialog lambdas read a stable non-null candidate instead of the
    // state.
    val candidate = pendingRevoke.value
    if (candidate != null) {
        AlertDialog(
            onDismissRequest = { if (!state.isLoading) pendingRevoke.value = null },
            confirmButton = { AdminRevokeConfirmButton(state, operationsViewModel, candidate, pendingRevoke)() },
            dismissButton = {
                OutlinedButton(
                    enabled = !state.isLoading,
                    onClick = { pendingRevoke.value = null }
                ) { Text("取消") }
            },
            title = { Text("确认撤销管理员权限") },
            text = {
                Text("即将撤销「${candidate.displayName}」的${roleLabel(candidate.role)}权限。该用户主账号、昵称和头像会继续保留。")
            }
        )
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder()
    ) {
        // All selection state lives here and is passed down, so the card body only reads and
        // writes these holders.
        AdminManagementCardContent(state, admins, students, operationsViewModel, targetRoles, selectedUserId, selectedRole, pendingRevoke)
    }
}

/**
 * A list of audit logs under a heading and note, with a placeholder line when it is empty.
 */
@Composable fun AuditLogContent(logs: List<RemoteAuditLog>) = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    SectionTitle("操作日志")
    Text("展示最近的安全、论坛审核和评价管理记录。敏感字段已由服务端脱敏；匿名作者追溯只显示必要审计线索。", color = textSecondary, style = MaterialTheme.typography.bodySmall)
    if (logs.isEmpty()) EmptyAdminLine("暂无可显示操作日志") else logs.forEach { log ->
        AuditLogRow(log)
    }
}

// The row's target, detail and scope lines, built from the raw log fields.
private val RemoteAuditLog.targetLabel: String
    get() = listOfNotNull(targetType, targetId?.let(::shortenId)).joinToString(" · ")

/**
 * When both outcome and detail are null, this gives an empty string, and the row hides the line.
 */
private val RemoteAuditLog.detailLabel: String
    get() = listOfNotNull(outcome, detail).joinToString(" · ")

/**
 * The source and the role pass through their label functions, so unknown codes become the generic
 * labels.
 */
private val RemoteAuditLog.scope: String
    get() = "${auditSourceLabel(source)} · $actorDisplayName（${roleLabel(actorRole)}）"

@Composable
fun AuditLogRow(log: RemoteAuditLog) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Five known action codes get fixed titles, and any other code is shown raw.
            val actionTitle: String = if (log.action == "COMMUNITY_POST_DELETED") {
                "已删除帖子"
            } else if (log.action == "COMMUNITY_COMMENT_DELETED") {
                "已删除评论"
            } else if (log.action == "SCHOOL_ADMIN_CREATED") {
                "已授予校级管理员"
            } else if (log.action == "COLLEGE_ADMIN_CREATED") {
                "已授予院级管理员"
            } else if (log.action == "COMMUNITY_POST_DELETED_HARD") {
                "彻底删除帖子"
            } else {
                log.action
            }
            Text(actionTitle, fontWeight = FontWeight.SemiBold)
            // Lines with empty labels are hidden.
            if (log.targetLabel.isNotBlank()) {
                Text(log.targetLabel, color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            if (log.detailLabel.isNotBlank()) {
                Text(log.detailLabel, style = MaterialTheme.typography.bodySmall)
            }
            // The first note needs both the trace source and LEVEL_FIRST in the scope text. Any
            // other trace entry gets the generic protection note.
            if (log.source.contains("ANONYMOUS_AUTHOR_TRACE") && log.scope.contains("LEVEL_FIRST")) {
                Text("匿名作者追溯已按操作层级处理，详细内容不外泄。", color = accentTerracotta, style = MaterialTheme.typography.bodySmall)
            } else if (log.source.contains("ANONYMOUS_AUTHOR_TRACE")) {
                Text("作者信息已受权限保护。", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            Text("作用范围：${log.scope}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            // Keeps the first 16 characters of the timestamp, the date plus hours and minutes, and
            // replaces T with a space.
            Text(log.createdAt.take(16).replace('T', ' '), color = textSecondary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
fun ForumReportRow(
    report: RemoteForumReport,
    canModerate: Boolean,
    onAction: (ForumModerationAction) -> Unit
) {
    // Only a moderating role may trace the anonymous author; the other actions are always offered.
    Card(
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(false),
        modifier = Modifier.fillMaxWidth(),
        content = forumReportRowContent(report, canTraceAuthor = canModerate, onAction = onAction)
    )
}

@Composable
fun UserRow(user: RemoteAdminUser, onAction: (String) -> Unit) {
    Card(
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(false),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            Modifier.padding(14.dp), 
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(user.displayName, fontWeight = FontWeight.Bold)
                // A missing college or class shows an unbound label.
                Text("${user.collegeName ?: "未绑定学院"} · ${user.className ?: "未绑定班级"} · ${roleLabel(user.role)}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                // The identity number is masked. Type and status are shown as raw codes.
                Text("${maskIdentity(user.identityNumber)} · ${user.identityType} · ${user.status}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // The requested role is passed back as the permission to grant; the caller asks for
            // confirmation before the review is sent.
            TextButton(onClick = { onAction(user.role) }) {
                Text("审核")
            }
        }
    }
}

@Composable
fun EmptyAdminLine(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        color = textSecondary,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Values of 4 characters or fewer all become "****". Longer ones keep the first and last 2
 * characters, so "20211234" becomes "20****34".
 */
fun maskIdentity(value: String): String {
    if (value.length <= 4) return "****"
    return "${value.take(2)}****${value.takeLast(2)}"
}

private fun reviewActionLabel(action: String): String = when (action) {
    "APPROVE" -> "审核通过"
    "REJECT" -> "驳回审核"
    "REVOKE" -> "撤销认证"
    else -> action
}

/**
 * Uppercased first, so source matching ignores case. Unknown sources show as system records.
 */
private fun auditSourceLabel(source: String): String = when (source.uppercase()) {
    "AUTH" -> "账号与安全"
    "EVALUATION" -> "评价管理"
    "FORUM" -> "论坛审核"
    else -> "系统记录"
}

/**
 * PLATFORM_ADMIN and SUPER_ADMIN share one label. A blank role shows the system label, and an
 * unknown role is shown raw.
 */
fun roleLabel(role: String): String = when (role.uppercase()) {
    "STUDENT" -> "学生"
    "TEACHER" -> "教师"
    "COLLEGE_ADMIN" -> "学院管理员"
    "SCHOOL_ADMIN" -> "学校管理员"
    "PLATFORM_ADMIN", "SUPER_ADMIN" -> "超级管理员"
    else -> role.ifBlank { "系统" }
}

private fun shortenId(value: String): String {
    // Ids of 12 characters or fewer pass unchanged. A 20-character id keeps its first 6 and last 4
    // characters around an ellipsis, giving 11 characters.
    if (value.length <= 12) return value
    return "${value.take(6)}…${value.takeLast(4)}"
}

/**
 * The reason sent is the description behind a fixed mobile-moderation prefix, and the description
 * is also kept as is.
 */
internal fun postAction(report: RemoteForumReport, action: String, description: String): ForumModerationAction = ForumModerationAction(
    kind = "POST",
    targetId = report.targetId,
    action = action,
    reason = "移动端管理员内容审核：$description",
    description = description
)

/**
 * Same shape as postAction, but targeting a comment.
 */
internal fun commentAction(report: RemoteForumReport, action: String, description: String): ForumModerationAction = ForumModerationAction(
    kind = "COMMENT",
    targetId = report.targetId,
    action = action,
    reason = "移动端管理员内容审核：$description",
    description = description
)

/**
 * The page body of the admin workbench, picked by the rail index (see the menu in AdminMainScreen).
 * It is the one item of the page pane's lazy list; each page renders through its `…Item` wrapper.
 * Reviews and moderation are handed back through pendingUserReview and pendingForumAction, so the
 * shell can ask for confirmation first.
 */
@Composable
fun LazyItemScope.AdminPageContent(
    page: Int,
    adminState: AdminWorkspaceUiState,
    currentUserRole: String,
    listState: ForumListUiState,
    authViewModel: AuthViewModel,
    operationsViewModel: OperationsViewModel,
    forumViewModel: ForumViewModel,
    onNavigateToPostDetail: (String) -> Unit,
    onNavigateToCreatePost: () -> Unit,
    onLogout: () -> Unit,
    pendingUserReview: MutableState<Pair<RemoteAdminUser, String>?>,
    pendingForumAction: MutableState<ForumModerationAction?>
) {
    // The pages test PLATFORM_ADMIN as the top role; SUPER_ADMIN is that same top role.
    val currentRole = if (currentUserRole == "SUPER_ADMIN") "PLATFORM_ADMIN" else currentUserRole
    // The wrappers read the workspace, the role and the forum list through State holders.
    val state = rememberUpdatedState(adminState)
    // Held as State, so wrappers built once read the latest role and forum list on each
    // recomposition.
    val role = rememberUpdatedState(currentRole)
    val forumState = rememberUpdatedState(listState)
    // Inside Column, `this` is a ColumnScope, so the LazyItemScope receiver is captured here for
    // the wrappers that take it.
    val scope = this
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Pages 0 to 18 are mapped here. Any other index renders an empty column.
        when (page) {
            0 -> {
                AdminHomePageItem(state)
                // The school summary card appears only after the catalog has loaded.
                adminState.catalog?.let { catalog ->
                    SchoolCatalogContent(catalog.schoolName, catalog.schoolCode, adminState.evaluationPeriods.size)
                }
            }
            1 -> {
                AdminUserSearchItem(operationsViewModel, state, role)(scope)
                AdminUserCreateItem(operationsViewModel, state, role)(scope)
                SectionTitle("入学审核")
                if (adminState.pendingUsers.isEmpty()) EmptyAdminLine("暂无待审核用户")
                // Each pending user gets a review row, wired to pendingUserReview, so the shell
                // confirms the review before anything is sent.
                adminState.pendingUsers.forEach { user ->
                    UserRowItem(user, pendingUserReview)(scope)
                }
            }
            2 -> OrganizationSchoolItem(operationsViewModel, state, role)(scope)
            3 -> OrganizationCollegeItem(operationsViewModel, state, role)(scope)
            4 -> CourseCatalogItem(state)(scope)
            5 -> with(ClassManagementItem(operationsViewModel, state, role)) { scope.invoke() }
            6 -> with(StaffClassAssignmentItem(operationsViewModel, state, role)) { scope.invoke() }
            // Page 7 (活动审核) has no content yet.
            7 -> SectionTitle("活动审核")
            8 -> {
                SectionTitle("论坛审核")
                // The forum moderation page shows the workspace message and error above the
                // reports.
                adminState.message?.let { Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall) }
                adminState.error?.let { Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall) }
                if (adminState.forumReports.isEmpty()) EmptyAdminLine("暂无待处理举报")
                // Each report row writes its chosen action to pendingForumAction instead of
                // running it.
                adminState.forumReports.forEach { report ->
                    ForumReportPageItem(report, role, pendingForumAction)
                }
            }
            9 -> AdminManagementPageItem(operationsViewModel, state, role)
            10 -> TemporaryAdminPageItem(operationsViewModel, state, role)
            11 -> AnnouncementPageItem(operationsViewModel, state)
            12 -> PetAssetPageItem(operationsViewModel, state)
            13 -> AuditLogPageItem(state)
            14 -> AdminForumPageItem(onNavigateToPostDetail, onNavigateToCreatePost, forumViewModel, forumState)
            15 -> AdminSystemSettingsItem(authViewModel, onLogout)(scope)
            16 -> EvaluationPeriodItem(operationsViewModel, state, role)(scope)
            17 -> RankSeasonItem(operationsViewModel, state, role)(scope)
            18 -> CounselorManagementItem(operationsViewModel, state, role)(scope)
        }
    }
}
