/*
 * Renders the teacher's student-management screen from the state of TeacherStudentsViewModel: a
 * lazy list of class selector, search box and student items, plus up to three dialogs layered on
 * top. Opening a student is expected to fill state.studentDetail, which shows the detail dialog.
 * From that dialog, the full phone number is requested only after a separate confirmation dialog.
 * The evaluation dialog is opened by storing a target student locally and then closing the detail.
 * Local UI state (search text, phone-confirmation target, evaluation target) lives in remember
 * blocks, while loading, errors, messages and the selected class come from the view model.
 */
package com.ralvero.app.ui.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel

import com.ralvero.app.data.remote.RemoteTeacherStudentDetail
import com.ralvero.app.ui.shop.ErrorBanner
import com.ralvero.app.ui.shop.LoadingCard
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.ui.theme.textTertiary
import com.ralvero.app.viewmodel.TeacherStudentsViewModel

/**
 * Screen body; the view model defaults to the Hilt-provided instance, so the same instance is
 * shared with child composables that receive it.
 */
@Composable
fun TeacherStudentsContent(
    padding: PaddingValues,
    viewModel: TeacherStudentsViewModel = hiltViewModel()
) {
    // Every change to the view model's state flow recomposes the whole screen, including any open
    // dialogs.
    val state by viewModel.state.collectAsState()
    val clipboard = LocalClipboardManager.current
    // Search text is kept here rather than in the view model and handed to SearchBox with a setter
    // lambda.
    var searchText by remember { mutableStateOf("") }
    // 手机号查看的二次确认对话框状态（null 表示未弹窗）
    var confirmPhone by remember { mutableStateOf<RemoteTeacherStudentDetail?>(null) }
    // 班级列表为空时加载班级
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition; classes that
        // are already loaded are not fetched again.
        if (state.classes.isEmpty()) {
            viewModel.loadClasses()
        }
    }

    // 手机号查看确认对话框
    confirmPhone?.let { studentForReveal ->
        AlertDialog(
            onDismissRequest = { confirmPhone = null },
            title = { Text("查看完整手机号") },
            text = {
                Text(
                    "你即将查看 ${studentForReveal.displayName ?: studentForReveal.studentNumber} 的完整手机号。\n\n" +
                        "该操作受教师班级授权保护，且会被服务端记录敏感信息审计日志（含末四位），不可撤销。",
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.openStudentDetail(studentForReveal.studentId, includePhone = true)
                    confirmPhone = null
                }) {
                    Text("确认查看")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmPhone = null }) {
                    Text("取消")
                }
            }
        )
    }

    // 教师评语录入弹窗
    var evaluationTarget by remember {
        // Non-null while the evaluation dialog is open; it is held separately from the detail
        // dialog so that it stays up after the detail is closed.
        mutableStateOf<RemoteTeacherStudentDetail?>(null)
    }
    // Dismissing only clears the local target; nothing is sent to the view model here.
    evaluationTarget?.let { target ->
        TeacherEvaluationDialog(
            studentUserId = target.studentId,
            studentName = target.displayName ?: target.studentNumber,
            onDismiss = { evaluationTarget = null }
        )
    }

    // 学生详情弹窗
    state.studentDetail?.let { detail ->
        AlertDialog(
            onDismissRequest = { viewModel.closeStudentDetail() },
            title = { Text(detail.displayName ?: detail.studentNumber) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.verticalScroll(rememberScrollState())
                ) {
                    DetailRow("学号", detail.studentNumber)
                    detail.className?.takeIf { it.isNotBlank() }?.let { DetailRow("班级", it) }
                    // Maps the raw leave status to a display label; null and "NONE" both mean no
                    // leave, and an unknown status is shown as its raw text, e.g. "SUSPENDED"
                    // appears unchanged.
                    val leaveLabel = when (detail.leaveStatus) {
                        null, "NONE" -> "无请假"
                        "SUPPLEMENT_REQUIRED", "PENDING_APPROVAL" -> "申请中"
                        "PENDING" -> "申请中"
                        "APPROVED_PENDING_START" -> "已批准·待生效"
                        "ON_LEAVE" -> "请假中"
                        "COMPLETED" -> "请假已结束"
                        "CANCELLATION_PENDING" -> "取消审批中"
                        "CANCELLED", "REVOKED" -> "已撤销"
                        else -> detail.leaveStatus ?: "无请假"
                    }
                    DetailRow("请假状态", leaveLabel)
                    // 手机号：默认仅末四位，完整号仅在二次弹窗内获取
                    Text(
                        "手机号",
                        style = MaterialTheme.typography.labelMedium,
                        color = textSecondary
                    )
                    // Copied to a local val so the null check smart-casts it for the masking and
                    // copy calls below.
                    val phone = detail.phone
                    // A non-null phone gets the masked display and copy button; otherwise only the
                    // last four digits, if present, are shown.
                    if (phone != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                phoneMaskMiddle(phone),
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f)
                            )
                            // The clipboard receives the full unmasked number, not the masked text
                            // on screen, and the confirmation message appears inside this dialog.
                            TextButton(onClick = {
                                clipboard.setText(AnnotatedString(phone))
                                viewModel.setMessage("手机号已复制到剪贴板")
                            }) { Text("复制") }
                        }
                        // 查看已写入审计的提示
                        Text(
                            "查看已写入敏感信息审计记录；请仅用于必要的学生联络。",
                            style = MaterialTheme.typography.labelSmall,
                            color = textTertiary
                        )
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                detail.phoneLast4?.let { "尾号 $it" } ?: "未绑定手机号",
                                color = textSecondary,
                                modifier = Modifier.weight(1f)
                            )
                            // The reveal button exists only when last four digits are known.
                            // Tapping it does not fetch anything; it opens the confirmation
                            // dialog, and it stays disabled while a phone request is loading.
                            if (detail.phoneLast4 != null) {
                                TextButton(
                                    onClick = { confirmPhone = detail },
                                    enabled = !state.phoneLoading
                                ) {
                                    Text(if (state.phoneLoading) "获取中…" else "查看完整手机号")
                                }
                            }
                        }
                    }
                    // Message and error are repeated inside the dialog because the dialog covers
                    // the list where the error banner would otherwise be seen.
                    state.message?.let { Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall) }
                    state.error?.let { Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall) }
                }
            },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The target is stored before the detail closes, so on the next recomposition
                    // the evaluation dialog replaces the detail dialog.
                    TextButton(onClick = {
                        evaluationTarget = detail
                        viewModel.closeStudentDetail()
                    }) { Text("写评语") }
                    TextButton(onClick = { viewModel.closeStudentDetail() }) { Text("关闭") }
                }
            }
        )
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { HeaderCard("学生管理") }
        // This loading card appears only before any class exists; once classes are loaded, loading
        // is shown inside the selected-class section instead.
        if (state.isLoading && state.classes.isEmpty()) item { LoadingCard() }
        state.error?.let { item { ErrorBanner(it) } }
        // The empty state needs both conditions, so it does not flash while the first load is
        // running.
        if (!state.isLoading && state.classes.isEmpty()) {
            item {
                EmptyState(
                    "还没有可管理的班级",
                    "请确认账号已绑定到教师班级，或刷新后重试。"
                )
            }
        }

        if (state.classes.isNotEmpty()) {
            item { ClassSelector(state, viewModel) }
            item { SearchBox(searchText, { searchText = it }, viewModel) }

            // Students and their loading or empty states are listed only after a class has been
            // selected.
            if (state.selectedClassId != null) {
                item { SelectedClassSection(state) }
                if (state.isLoading) item { LoadingCard() }
                if (!state.isLoading && state.students.isEmpty()) item { EmptyState("这个班还没有学生", "请确认已绑定班级。") }
                // Each student is added as its own item without a key, so list positions rather
                // than student ids identify the items.
                for (student in state.students) {
                    item { StudentItem(viewModel, student) }
                }
            }
        }

        // Adds 84dp of trailing space after the last item in the list.
        item { Spacer(Modifier.height(84.dp)) }
    }
}

@Composable
private fun DetailRow(label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 90dp label width lines up the values of successive rows in one column.
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = textSecondary,
            modifier = Modifier.width(90.dp)
        )
        Text(value, fontWeight = FontWeight.Medium)
    }
}

/** 11 位手机号中间四位脱敏，其他长度原样返回 */
private fun phoneMaskMiddle(phone: String): String {
    // Only an 11-character value is masked, e.g. "13812345678" becomes "138****5678"; a
    // 10-character value is returned unchanged.
    return if (phone.length == 11) phone.take(3) + "****" + phone.takeLast(4) else phone
}

/** 教师端学生请假状态兜底映射（未知状态原样展示） */
internal fun studentLeaveStatusLocalLabel(status: String): String = when (status) {
    "SUPPLEMENT_REQUIRED", "PENDING_APPROVAL" -> "申请中"
    "PENDING" -> "申请中"
    "APPROVED_PENDING_START" -> "已批准·待生效"
    "ON_LEAVE" -> "请假中"
    "CANCELLATION_PENDING" -> "取消审批中"
    "CANCELLED", "REVOKED" -> "已撤销"
    "COMPLETED" -> "请假已结束"
    else -> status
}
