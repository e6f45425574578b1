/*
 * Builds the leave screen for students and reviewers. It loads data for a role through
 * LeaveViewModel, shows the view model's message or error as a snackbar, and layers three dialogs
 * (create, detail and review) over a Scaffold whose body is drawn by LeaveScreenBody. Dialog
 * visibility lives in four remembered MutableState holders owned by LeaveScreen. Three of them
 * (reviewTarget, showReview and detailTarget) are handed to the body, so the list and the dialogs
 * write the same flags. A selected request's id triggers loadDetail, and the detail dialog can
 * pass its request on to the review dialog. The create and review dialogs close themselves before
 * calling the view model, and the cards, rows and label mappers below turn server codes into
 * display text.
 */
package com.ralvero.app.ui.leave

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.ralvero.app.data.remote.RemoteLeaveApprovalOpinion
import com.ralvero.app.data.remote.RemoteLeaveDetail
import com.ralvero.app.data.remote.RemoteLeaveRequest
import com.ralvero.app.data.remote.RemoteTodayLeaveClassSummary
import com.ralvero.app.ui.theme.TextSecondary
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.brandMintFill
import com.ralvero.app.ui.theme.cardSurface
import com.ralvero.app.ui.theme.dangerRed
import com.ralvero.app.ui.theme.deepInk
import com.ralvero.app.ui.theme.secondaryText
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.LeaveUiState
import com.ralvero.app.viewmodel.LeaveViewModel
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * role chooses the title, whether the create button appears and who may review. initialRequestId
 * opens one request's detail on entry. The view model defaults to the Hilt instance scoped to the
 * nearest ViewModelStoreOwner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LeaveScreen(
    role: String,
    onBack: () -> Unit,
    initialRequestId: String? = null,
    viewModel: LeaveViewModel = hiltViewModel()
) {
    // The holder itself goes to LeaveScreenBody; this screen reads it through state.
    val uiState = viewModel.state.collectAsState()
    val state by uiState
    // These holders use remember, not rememberSaveable, so they survive recomposition but reset
    // when LeaveScreen leaves composition. Four MutableState holders carry all dialog visibility
    // for the screen.
    val showCreate = remember { mutableStateOf(false) }
    // The request the review dialog acts on. A non-null value is the only condition for showing
    // that dialog.
    val reviewTarget = remember { mutableStateOf<RemoteLeaveRequest?>(null) }
    // This flag opens the review dialog in reject mode. Whether the dialog shows depends on
    // reviewTarget alone; closing or submitting the dialog resets this to false.
    val showReview = remember { mutableStateOf(false) }
    // The request chosen for detail. Only its id matters, because that id keys the effect that
    // loads the detail.
    val detailTarget = remember { mutableStateOf<RemoteLeaveRequest?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Runs on first composition and again whenever role changes, so switching role reloads data
    // for the new role.
    LaunchedEffect(role) {
        viewModel.load(role)
    }

    // Runs once per distinct deep-link id. A null or blank id loads nothing.
    LaunchedEffect(initialRequestId) {
        initialRequestId?.takeIf { it.isNotBlank() }?.let { viewModel.loadDetail(it) }
    }

    // Keyed on the id, not the object. Assigning a different RemoteLeaveRequest with the same id
    // does not load again, and a null target loads nothing.
    LaunchedEffect(detailTarget.value?.id) {
        detailRequest(detailTarget)?.id?.let { viewModel.loadDetail(it) }
    }

    // Message wins over error when both are set: with a message and an error both present, only
    // the message is shown. showSnackbar suspends until the snackbar is dismissed, and only then
    // does clearFeedback run. If either key changes in the meantime, the effect restarts and the
    // pending call is cancelled before reaching clearFeedback.
    LaunchedEffect(state.message, state.error) {
        val message = state.message ?: state.error
        if (message != null) {
            snackbarHostState.showSnackbar(message)
            viewModel.clearFeedback()
        }
    }

    if (reviewTarget.value != null) {
        // Captured as a local so that onSubmit acts on the request that
        // was open when the dialog was built.
        val target = reviewTarget.value!!
        // initialReject is read from showReview, which here means reject mode rather than
        // visibility. ReviewLeaveDialog resets its mode whenever the request id or this flag
        // changes.
        ReviewLeaveDialog(
            request = target,
            initialReject = isReviewDialogShown(showReview),
            onDismiss = {
                reviewTarget.value = null
                showReview.value = false
            },
            onSubmit = { action, opinion ->
                onReviewSubmit(viewModel, target, reviewTarget, showReview, action, opinion)
            }
        )
    }

    // busy mirrors the view model's loading flag. While state.loading is true, both the submit and
    // cancel buttons of the create dialog are disabled.
    if (isCreateDialogShown(showCreate)) {
        CreateLeaveDialog(
            busy = state.loading,
            onDismiss = { showCreate.value = false },
            onSubmit = { leaveType, startTime, endTime, reason, leavesCampus, contactInfo ->
                onCreateDraftSubmit(viewModel, showCreate, leaveType, startTime, endTime, reason, leavesCampus, contactInfo)
            }
        )
    }

    // The detail dialog follows the view model's detail, not detailTarget. A detail loaded from
    // initialRequestId therefore opens even when nothing was selected in the list.
    state.detail?.let { detail ->
        // Counselors and admins may review; teachers only with counselor capability.
        val canReview = role == "COUNSELOR" ||
            role in listOf("PLATFORM_ADMIN", "SUPER_ADMIN", "SCHOOL_ADMIN", "COLLEGE_ADMIN") ||
            (role == "TEACHER" && state.hasCounselorCapability)
        // onReview closes the detail and opens the review dialog for the same request, with
        // showReview set for "不同意" (reject).
        LeaveDetailDialog(
            detail = detail,
            loading = state.detailLoading,
            canReview = canReview,
            onDismiss = {
                onClearDetail(viewModel, detailTarget)
            },
            onReview = { reject ->
                onDetailSelected(detail, viewModel, reviewTarget, showReview, reject)
            }
        )
    }

    // Both the title and the floating create button depend only on whether role equals STUDENT;
    // every other role gets the approval title and no create button.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (role == "STUDENT") "请假 / 晚归中心" else "请假审批中心") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (role == "STUDENT") {
                ExtendedFloatingActionButton(
                    text = { Text("发起申请") },
                    icon = { Icon(Icons.Filled.Add, contentDescription = "发起申请") },
                    onClick = { showCreate.value = true },
                    containerColor = brandGreen
                )
            }
        }
    ) { padding ->
        LeaveScreenBody(padding, role, uiState, viewModel, reviewTarget, showReview, detailTarget)
    }
}

/**
 * These accessors each read or write a single MutableState and add no logic. Any write recomposes
 * every reader of that holder.
 */
private fun isCreateDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setCreateDialogShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

private fun selectedRequest(state: MutableState<RemoteLeaveRequest?>): RemoteLeaveRequest? = state.value

private fun isReviewDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setReviewDialogShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

private fun detailRequest(state: MutableState<RemoteLeaveRequest?>): RemoteLeaveRequest? = state.value

private fun setSelectedRequest(state: MutableState<RemoteLeaveRequest?>, value: RemoteLeaveRequest?) {
    state.value = value
}

private fun setDetailRequest(state: MutableState<RemoteLeaveRequest?>, value: RemoteLeaveRequest?) {
    state.value = value
}

/**
 * Clears the selection and the reject flag first, so the review dialog drops out on the next
 * composition. It then forwards the captured request, the lower-case action and the raw opinion
 * text to review.
 */
private fun onReviewSubmit(
    leaveViewModel: LeaveViewModel,
    request: RemoteLeaveRequest,
    selectedRequestState: MutableState<RemoteLeaveRequest?>,
    reviewDialogShownState: MutableState<Boolean>,
    action: String,
    opinion: String
) {
    setSelectedRequest(selectedRequestState, null)
    setReviewDialogShown(reviewDialogShownState, false)
    leaveViewModel.review(request, action, opinion)
}

/**
 * Closes the dialog before calling createDraft. The dialog's remembered fields leave composition
 * with it, so reopening the dialog starts again from fresh defaults whatever createDraft does.
 */
private fun onCreateDraftSubmit(
    leaveViewModel: LeaveViewModel,
    createDialogShownState: MutableState<Boolean>,
    type: String,
    startDate: String,
    endDate: String,
    reason: String,
    emergency: Boolean,
    emergencyContact: String
) {
    setCreateDialogShown(createDialogShownState, false)
    leaveViewModel.createDraft(type, startDate, endDate, reason, emergency, emergencyContact)
}

/**
 * Resets the local selection as well as the view model's detail. Without the reset, choosing the
 * same request again would leave the effect's id key unchanged and the detail would not load.
 */
private fun onClearDetail(
    leaveViewModel: LeaveViewModel,
    detailRequestState: MutableState<RemoteLeaveRequest?>
) {
    setDetailRequest(detailRequestState, null)
    leaveViewModel.clearDetail()
}

private fun onDetailSelected(
    detail: RemoteLeaveDetail,
    leaveViewModel: LeaveViewModel,
    selectedRequestState: MutableState<RemoteLeaveRequest?>,
    reviewDialogShownState: MutableState<Boolean>,
    reviewAfterDetail: Boolean
) {
    // The detail is converted back to a request so the review dialog can work on it. The dialog
    // opens with the selection, in reject mode when reviewAfterDetail is true and in approve mode
    // otherwise.
    setSelectedRequest(selectedRequestState, detail.toLeaveRequest())
    setReviewDialogShown(reviewDialogShownState, reviewAfterDetail)
    // The review target and mode are set before clearDetail is called. The detail dialog shows
    // only while state.detail is non-null, and the review dialog needs only reviewTarget.
    leaveViewModel.clearDetail()
}

/**
 * Header and class summaries always appear. The section of today's requests appears only when
 * hasCounselorCapability is true. In that section, an empty request list adds the hint and zero
 * rows, and a non-empty list adds one row per request and no hint.
 */
@Composable
internal fun TeacherTodayLeaveContent(
    state: LeaveUiState,
    onReview: (RemoteLeaveRequest) -> Unit,
    onBatchReject: () -> Unit,
    onDetail: (RemoteLeaveRequest) -> Unit
) {
    val todaySummary = state.todaySummaryItems
    val todayRequests = state.todayLeaveRequests
    val showTodayLeave = state.hasCounselorCapability

    // The 96dp bottom content padding leaves empty space below the last item of the list.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        contentPadding = PaddingValues(bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { LeaveHeader() }
        item { TodaySummaryItems(todaySummary) }

        if (showTodayLeave) {
            item { CounselorTodayHeader() }
            if (todayRequests.isEmpty()) {
                item { EmptyTodayLeaveHint() }
            }
            // Rows are built by index over todayRequests. The key helper receives an id selector
            // and the list, and the content-type helper receives the same list, so both stay
            // aligned with the indices.
            items(
                count = todayRequests.size,
                key = todayLeaveKeyOf({ it.id }, todayRequests),
                contentType = todayLeaveContentTypeOf(todayLeaveNoContentType(), todayRequests),
            ) { index ->
                TodayLeaveItemContent(
                    scope = this,
                    index = index,
                    items = todayRequests,
                    reviewTargetAction = onReview,
                    detailTargetAction = onDetail
                )
            }
        }
    }
}

@Composable
private fun LeaveHeader() {
    Text("今日请假概况", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

// One card per class; a teacher without classes gets a hint instead.
@Composable
private fun TodaySummaryItems(items: List<RemoteTodayLeaveClassSummary>) {
    // The hint and the forEach are independent checks. An empty list draws only the hint, and a
    // non-empty list draws only the cards, one per summary in list order.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (items.isEmpty()) Text("暂无班级请假数据", color = textSecondary)
        items.forEach { summary ->
            ClassSummaryCard(summary.className, summary.pendingStudentCount, summary.approvedStudentCount)
        }
    }
}

@Composable
private fun CounselorTodayHeader() {
    Text("今日请假申请", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
private fun EmptyTodayLeaveHint() {
    Text("今天还没有请假申请", color = textSecondary)
}

/**
 * Shows a class name with its pending and approved student counts as plain numbers. For example,
 * pending 3 and approved 12 render as 申请中：3 人 and the approved line ending in 12 人.
 */
@Composable
internal fun ClassSummaryCard(className: String, pending: Int, approved: Int) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(className, fontWeight = FontWeight.SemiBold)
            Text("申请中：$pending 人", style = MaterialTheme.typography.bodyMedium)
            Text("请假人数（已获得批准）：$approved 人", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/*
 * Draws one leave request as a card: the student's name and class, a chip, the dates
 * and the reason, followed by the buttons that fit the viewer's role and the
 * request's status.
 */
@Composable
internal fun LeaveCard(
    request: RemoteLeaveRequest,
    studentMode: Boolean,
    onSubmit: () -> Unit,
    onWithdraw: () -> Unit,
    onCancel: () -> Unit,
    onReview: () -> Unit,
    onDetail: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.CheckCircle, null, tint = brandGreen)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    // A blank studentName falls back to the leave type label as the title and
                    // drops the number and class line. For example, a blank name on a SICK request
                    // gives the title 病假 with no second line.
                    Text(request.studentName.ifBlank { leaveTypeLabel(request.leaveType) }, fontWeight = FontWeight.Bold)
                    if (request.studentName.isNotBlank()) Text("${request.studentNumber} · ${request.className}", color = textSecondary)
                }
                // The chip's onClick does nothing; the chip only displays the leave type.
                AssistChip(onClick = {}, label = { Text(leaveTypeLabel(request.leaveType)) })
            }
            Text("${request.startsAt} — ${request.endsAt}", style = MaterialTheme.typography.bodySmall)
            // The reason appears only in student mode, and only when it is not blank.
            if (studentMode && request.reason.isNotBlank()) Text(request.reason)
            // 详情 is always present. Students also get 提交 for DRAFT, 撤回 for PENDING_APPROVAL, and
            // 取消 for APPROVED_PENDING_START or ON_LEAVE. Other viewers get 审批 for PENDING_APPROVAL
            // or CANCELLATION_PENDING. Any other status shows 详情 alone.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = onDetail) { Text("详情") }
                if (studentMode && request.status == "DRAFT") Button(onClick = onSubmit) { Text("提交") }
                if (studentMode && request.status == "PENDING_APPROVAL") OutlinedButton(onClick = onWithdraw) { Text("撤回") }
                if (studentMode && request.status in listOf("APPROVED_PENDING_START", "ON_LEAVE")) {
                    OutlinedButton(onClick = onCancel) { Text("取消") }
                }
                if (!studentMode && request.status in listOf("PENDING_APPROVAL", "CANCELLATION_PENDING")) {
                    Button(onClick = onReview) { Text("审批") }
                }
            }
        }
    }
}

// Leave detail dialog: review actions in a row, and a body that shows a progress
// indicator while loading or the detail sections otherwise.
@Composable
private fun LeaveDetailDialog(
    detail: RemoteLeaveDetail,
    loading: Boolean,
    canReview: Boolean,
    onDismiss: () -> Unit,
    onReview: (Boolean) -> Unit,
) {
    // Dismissing from outside calls the same onDismiss as the close button, which clears both the
    // local selection and the view model's detail.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The review pair shows only when canReview is true and the status still awaits a
                // decision; otherwise a single close button shows. onReview(true) is the reject
                // path and onReview(false) the approve path.
                if (canReview && detail.status in listOf("PENDING_APPROVAL", "CANCELLATION_PENDING")) {
                    OutlinedButton(onClick = { onReview(true) }) { Text("不同意") }
                    Button(onClick = { onReview(false) }) { Text("同意") }
                } else {
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
            }
        },
        title = { Text("请假单详情") },
        text = {
            if (loading) {
                // While loading is true, only a spinner shows, even though detail is already
                // non-null and its fields are available.
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // The 420dp height cap makes long content, such as many approval opinions, scroll
                // inside the dialog instead of growing it.
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.heightIn(max = 420.dp),
                ) {
                    // The status label falls back to the raw code for unknown values.
                    item { DetailRow("状态", statusLabel(detail.status)) }
                    leaveDetailStatusItem(detail)
                    item { DetailRow("申请人", "${detail.studentName} · ${detail.studentNumber}") }
                    item { DetailRow("类型", leaveTypeLabel(detail.leaveType)) }
                    // Times are shown exactly as the server sends them.
                    item { DetailRow("开始", detail.startsAt) }
                    item { DetailRow("结束", detail.endsAt) }
                    item { DetailRow("原因", detail.reason.orEmpty()) }
                    // A null leavesCampus reads as 否, the same as false. Only an explicit true
                    // shows 是.
                    item { DetailRow("离校", if (detail.leavesCampus == true) "是" else "否") }
                    item { DetailRow("联系方式", detail.emergencyContact.orEmpty()) }
                    leaveDetailVersionItem(detail)
                    // The heading is added only when opinions exist, while leaveDetailOpinionItems
                    // is called in either case with the full list.
                    if (detail.approvalOpinions.isNotEmpty()) {
                        item { Text("审批意见", fontWeight = FontWeight.SemiBold, fontSize = 13.sp) }
                    }
                    leaveDetailOpinionItems(detail.approvalOpinions)
                }
            }
        },
    )
}

// Maps a leave detail to a list request; a missing reason becomes an empty string.
private fun RemoteLeaveDetail.toLeaveRequest(): RemoteLeaveRequest = RemoteLeaveRequest(
    id = id,
    leaveType = leaveType,
    startsAt = startsAt,
    endsAt = endsAt,
    status = status,
    version = version,
    reason = reason.orEmpty(),
    studentName = studentName,
    studentNumber = studentNumber
)

/**
 * The label sits in a fixed 88dp column and the value takes the remaining width. Labels therefore
 * line up across rows, and long values wrap within their own column.
 */
@Composable
internal fun DetailRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = "$label：",
            color = TextSecondary,
            modifier = Modifier.width(88.dp)
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Unknown action codes are returned unchanged, so an unmapped action shows as its raw code.
 */
private fun actionLabel(action: String): String = when (action) {
    "SUBMIT" -> "提交"
    "APPROVE" -> "批准"
    "SUPPLEMENT" -> "补充材料"
    "REQUEST_SUPPLEMENT" -> "要求补充"
    "REJECT" -> "驳回"
    "REVOKE" -> "撤销"
    "WITHDRAW" -> "撤回"
    "REQUEST_CANCELLATION" -> "申请取消"
    "CANCEL" -> "取消确认"
    else -> action
}

/**
 * One card per opinion, showing the action and target status on one line, the opinion text, then
 * createdAt exactly as received.
 */
@Composable
internal fun ApprovalOpinionRow(opinion: RemoteLeaveApprovalOpinion) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Both halves fall back to the raw code for unknown values, so an unmapped pair still
            // renders as code · code.
            Text(
                text = "${actionLabel(opinion.action)} · ${statusLabel(opinion.toStatus)}",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold
            )
            // A null or blank opinion shows the placeholder 无意见 instead of an empty line.
            Text(
                text = opinion.opinion?.takeIf { it.isNotBlank() } ?: "（无意见）",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = opinion.createdAt,
                style = MaterialTheme.typography.labelSmall,
                color = TextSecondary
            )
        }
    }
}

/**
 * All fields are remembered locally and reach the caller only on submit. Dismissing the dialog
 * discards them.
 */
@Composable
private fun CreateLeaveDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (
        leaveType: String,
        startTime: String,
        endTime: String,
        reason: String,
        leavesCampus: Boolean,
        contactInfo: String,
    ) -> Unit,
) {
    var leaveType by remember { mutableStateOf("SICK") }
    // Defaults are computed when the dialog enters composition. Start is now plus one day and end
    // is two hours after that, both as Instant.toString ISO-8601 UTC text. For example, if start
    // reads T09:00:00Z, end reads T11:00:00Z on the same day.
    var startTime by remember {
        mutableStateOf(Instant.now().plus(1, ChronoUnit.DAYS).toString())
    }
    var endTime by remember {
        mutableStateOf(Instant.now().plus(1, ChronoUnit.DAYS).plus(2, ChronoUnit.HOURS).toString())
    }
    var reason by remember { mutableStateOf("") }
    var leavesCampus by remember { mutableStateOf(false) }
    var contactInfo by remember { mutableStateOf("") }

    // Submit needs !busy, a trimmed reason of at least 2 characters and non-blank times. For
    // example, " a " trims to "a" (length 1) and stays disabled, while "ab" enables submit. Times
    // are not parsed here, so any non-blank text passes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onSubmit(leaveType, startTime, endTime, reason, leavesCampus, contactInfo)
                },
                enabled = !busy && reason.trim().length >= 2 &&
                    startTime.isNotBlank() && endTime.isNotBlank(),
            ) {
                Text("提交")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text("取消")
            }
        },
        title = { Text("发起申请") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                Text("时间使用标准 ISO 格式；课程影响由服务端自动计算。", color = textSecondary)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chips form a single choice: leaveType holds one code, and only the chip
                    // with the matching value shows as selected.
                    listOf("SICK" to "病假", "PERSONAL" to "事假", "OFFICIAL" to "公假").forEach { (value, label) ->
                        FilterChip(selected = leaveType == value, onClick = { leaveType = value }, label = { Text(label) })
                    }
                }
                // Each field truncates input with take: 40 characters for each time, 2000 for the
                // reason and 160 for the contact. Characters typed past the cap are dropped.
                OutlinedTextField(startTime, { startTime = it.take(40) }, label = { Text("开始时间 ISO") })
                OutlinedTextField(endTime, { endTime = it.take(40) }, label = { Text("结束时间 ISO") })
                OutlinedTextField(reason, { reason = it.take(2000) }, label = { Text("原因") })
                OutlinedTextField(contactInfo, { contactInfo = it.take(160) }, label = { Text("联系方式（可选）") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = leavesCampus, onCheckedChange = { leavesCampus = it })
                    Text("请假期间离校")
                }
            }
        },
    )
}

@Composable
private fun ReviewLeaveDialog(
    request: RemoteLeaveRequest,
    initialReject: Boolean = false,
    onDismiss: () -> Unit,
    onSubmit: (String, String) -> Unit
) {
    // opinion has no remember keys, so its text persists if the request changes while the dialog
    // stays composed.
    var opinion by remember { mutableStateOf("") }
    // Keyed on request.id and initialReject, so a new target or a new mode flag resets the mode.
    // The action passed to onSubmit is the lower-case string "reject" or "approve".
    var rejecting by remember(request.id, initialReject) { mutableStateOf(initialReject) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (rejecting) "驳回请假" else "确认批准请假") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${request.studentName} · ${request.startsAt} — ${request.endsAt}")
                // The counter shows the raw length including spaces, while the rejection check
                // trims. Three spaces therefore read 3/200 but do not enable submit. Since input
                // is capped at 200, the upper bound of the check always holds.
                OutlinedTextField(
                    value = opinion,
                    onValueChange = { opinion = it.take(200) },
                    label = { Text(if (rejecting) "驳回原因（必填）" else "审核意见（可选）") },
                    supportingText = {
                        Text(
                            if (rejecting) "说明驳回原因，最多 200 字。（${opinion.length}/200）"
                            else "如需留言可填写，最多 200 字。（${opinion.length}/200）"
                        )
                    }
                )
                // Toggling the mode keeps the typed opinion and only flips the labels and the
                // submit rule.
                TextButton(onClick = { rejecting = !rejecting }) {
                    Text(if (rejecting) "改为批准此请假" else "改为驳回此请假")
                }
            }
        },
        confirmButton = {
            // A rejection needs a non-blank reason of at most 200 characters.
            val canSubmit = if (rejecting) opinion.trim().length in 1..200 else true
            Button(
                onClick = { onSubmit(if (rejecting) "reject" else "approve", opinion) },
                enabled = canSubmit
            ) { Text(if (rejecting) "提交驳回" else "提交批准") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

// Maps a leave type code to its display label; unknown codes show as "other".
private fun leaveTypeLabel(value: String): String = when (value) {
    "SICK" -> "病假"
    "PERSONAL" -> "事假"
    "OFFICIAL" -> "公假"
    "BEREAVEMENT" -> "丧假"
    else -> "其他"
}

// Maps a leave request status code to its display label; unknown codes are shown as-is.
private fun statusLabel(value: String): String = when (value) {
    "PENDING_APPROVAL" -> "待审批"
    "APPROVED_PENDING_START" -> "已批准·待生效"
    "ON_LEAVE" -> "请假中"
    "SUPPLEMENT_REQUIRED" -> "待补充"
    "REJECTED" -> "已驳回"
    "COMPLETED" -> "已结束"
    "CANCELLATION_PENDING" -> "取消审批中"
    "CANCELLED" -> "已取消"
    "REVOKED" -> "已撤销"
    "WITHDRAWN" -> "已撤回"
    "DRAFT" -> "草稿"
    else -> value
}

// Maps a student's summarized leave display status to its label; unknown codes are shown as-is.
internal fun displayStatusLabel(value: String): String = when (value) {
    "ON_LEAVE" -> "请假中"
    "WITHDRAWN" -> "已撤销"
    "NONE" -> "未请假"
    "PENDING" -> "申请中"
    "REJECTED" -> "已驳回"
    "COMPLETED" -> "已结束"
    else -> value
}
