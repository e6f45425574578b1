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

// Counselor section of the admin workspace: groups COUNSELOR class assignments by teacher
// and offers dialogs to manage a teacher's classes and to revoke a single assignment.
@Composable
private fun CounselorManagementContent(
    state: AdminWorkspaceUiState,
    currentUserId: String,
    model: OperationsViewModel
) {
    val staffClassAssignments = state.staffClassAssignments
    // Only COUNSELOR rows count here; assignments of any other type never appear in this section
    // or in the teacher count.
    val counselorAssignments = staffClassAssignments.filter { it.assignmentType == "COUNSELOR" }
    // Grouping makes one card per teacher, so the heading counts teachers, not assignments: 2
    // teachers holding 5 classes shows 2.
    val assignmentsByStaff = counselorAssignments.groupBy { it.staffUserId }
    val assignableClasses = state.assignableClasses
    var assignStaffId by remember { mutableStateOf<String?>(null) }
    // Selection is keyed by subject, not by class id. Every assignable class sharing a subject is
    // toggled and submitted together.
    var assignSelectedSubjects by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Holds the assignment id to revoke and the name shown in the confirmation; null keeps the
    // dialog closed.
    var pendingRevoke by remember { mutableStateOf<Pair<String, String>?>(null) }

    assignStaffId?.let { staffId ->
        val staff = state.staffClassCandidates.firstOrNull { it.id == staffId }
        // Falls back to an existing assignment's name when the teacher is not among the
        // candidates, then to a generic label.
        val existingAssignment = counselorAssignments.firstOrNull { it.staffUserId == staffId }
        val staffName = staff?.displayName ?: existingAssignment?.staffName ?: "教师"
        AlertDialog(
            onDismissRequest = { if (!state.isLoading) assignStaffId = null },
            confirmButton = {
                Button(
                    onClick = {
                        val selected = state.assignableClasses.filter { it.subject in assignSelectedSubjects }
                        if (selected.isNotEmpty()) {
                            // Reached only with a non-empty selection, so an empty grant is never
                            // sent.
                            model.assignStaffToClasses(
                                staffUserIds = listOf(staffId),
                                assignmentType = "COUNSELOR",
                                classIds = selected.map { it.classId },
                                academicYear = null,
                                subjects = selected.map { it.subject }
                            )
                            // The dialog closes right after the call, without waiting for the
                            // result; outcome shows later through state.message or state.error.
                            assignStaffId = null
                            assignSelectedSubjects = emptySet()
                        }
                    },
                    enabled = !state.isLoading && assignSelectedSubjects.isNotEmpty()
                ) {
                    Text("确认授权")
                }
            },
            dismissButton = {
                TextButton(onClick = { if (!state.isLoading) assignStaffId = null }) {
                    Text("取消")
                }
            },
            title = { Text("授权辅导员") },
            text = {
                Column {
                    Text("选择 $staffName 作为辅导员任教班级。")
                    Spacer(modifier = Modifier.height(12.dp))
                    assignableClasses.forEach { item ->
                        SelectableLine(item.subject, item.subject in assignSelectedSubjects) {
                            assignSelectedSubjects = if (item.subject in assignSelectedSubjects) {
                                assignSelectedSubjects - item.subject
                            } else {
                                assignSelectedSubjects + item.subject
                            }
                        }
                    }
                }
            }
        )
    }

    // A non-null pair opens the revoke dialog; confirming or cancelling clears it.
    pendingRevoke?.let { (assignmentId, staffName) ->
        AlertDialog(
            onDismissRequest = { pendingRevoke = null },
            confirmButton = {
                Button(
                    onClick = {
                        model.revokeStaffClassAssignment(assignmentId)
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
    // The spinner appears only while nothing is listed yet; during a reload the current cards stay
    // visible.
    if (state.isLoading && assignmentsByStaff.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    } else if (assignmentsByStaff.isEmpty()) {
        // An empty list after a failed load reads as a load error rather than as "no counselors".
        EmptyAdminLine(
            if (state.error != null) "数据加载失败，请重试" else "暂未授权辅导员"
        )
    } else {
        // Ordered by staff user id, not by name, so card order stays stable as names or data
        // change.
        assignmentsByStaff.toList().sortedBy { it.first }.forEach { (staffId, assignments) ->
            val first = assignments.first()
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    Text(
                        first.staffName,
                        fontWeight = FontWeight.Bold,
                        style = androidx.compose.material3.MaterialTheme.typography.titleSmall
                    )
                    Text(
                        first.staffUsername.ifBlank { "教师账号" },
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
                                // Assignments may carry no subject; the subject line is then
                                // omitted.
                                assignment.subject?.let {
                                    Text("任教科目：$it", color = textSecondary)
                                }
                            }
                            TextButton(
                                onClick = { pendingRevoke = assignment.id to first.staffName },
                                enabled = !state.isLoading
                            ) { Text("撤销", color = errorRed) }
                        }
                    }
                    // Pre-selects the assignable subjects this teacher already holds. Assignments
                    // without a subject, or whose subject is not assignable, start unselected.
                    Button(
                        onClick = {
                            assignStaffId = staffId
                            assignSelectedSubjects = state.assignableClasses
                                .filter { item ->
                                    item.subject in counselorAssignments
                                        .filter { it.staffUserId == staffId }
                                        .mapNotNull { it.subject }
                                }
                                .map { it.subject }
                                .toSet()
                        },
                        enabled = !state.isLoading
                    ) { Text("管理班级") }
                }
            }
        }
    }
    // Message and error are independent; both lines render if both are set.
    state.message?.let { Text(it, color = successGreen, style = androidx.compose.material3.MaterialTheme.typography.bodySmall) }
    state.error?.let { Text(it, color = errorRed, style = androidx.compose.material3.MaterialTheme.typography.bodySmall) }
}
