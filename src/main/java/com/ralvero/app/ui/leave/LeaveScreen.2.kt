package com.ralvero.app.ui.leave

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteLeaveDetail
import com.ralvero.app.data.remote.RemoteLeaveRequest
import com.ralvero.app.viewmodel.LeaveUiState
import com.ralvero.app.viewmodel.LeaveViewModel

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

private fun onReviewSubmit(
    leaveViewModel: LeaveViewModel,
    request: RemoteLeaveRequest,
    selectedRequestState: MutableState<RemoteLeaveRequest?>,
    reviewDialogShownState: MutableState<Boolean>,
    action: String,
    opinion: String
) {
    // Selection is cleared and the dialog hidden before the review is sent, so the dialog closes
    // whatever the review call does with the request.
    setSelectedRequest(selectedRequestState, null)
    setReviewDialogShown(reviewDialogShownState, false)
    leaveViewModel.review(request, action, opinion)
}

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
    // The dialog closes before the draft is created, whatever the result.
    setCreateDialogShown(createDialogShownState, false)
    leaveViewModel.createDraft(type, startDate, endDate, reason, emergency, emergencyContact)
}

private fun onClearDetail(
    leaveViewModel: LeaveViewModel,
    detailRequestState: MutableState<RemoteLeaveRequest?>
) {
    // Local detail state is reset before the view model, so the screen drops the detail first.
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
    // opens only when reviewAfterDetail is true; otherwise the request is just kept as the
    // selection.
    setSelectedRequest(selectedRequestState, detail.toLeaveRequest())
    setReviewDialogShown(reviewDialogShownState, reviewAfterDetail)
    // Cleared only after the selection is set, so the request's data is copied out of the detail
    // first.
    leaveViewModel.clearDetail()
}

@Composable
internal fun TeacherTodayLeaveContent(
    state: LeaveUiState,
    onReview: (RemoteLeaveRequest) -> Unit,
    onReload: () -> Unit,
    onCancel: (RemoteLeaveRequest) -> Unit
) {
    val todaySummary = state.todaySummaryItems
    val todayRequests = state.todayLeaveRequests
    val showTodayLeave = state.hasCounselorCapability

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        contentPadding = PaddingValues(bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { LeaveHeader() }
        item { TodaySummaryItems(todaySummary) }

        // The counselor section, including its empty hint, appears only with counselor capability.
        // The header and summary always show.
        if (showTodayLeave) {
            item { CounselorTodayHeader() }
            if (todayRequests.isEmpty()) {
                item { EmptyTodayLeaveHint() }
            }
            // Keys are request ids. They must be unique in the list, because Compose rejects
            // duplicate keys in a LazyColumn.
            items(todayRequests, key = { it.id }) { request ->
                TodayLeaveItem(
                    request = request,
                    onReview = onReview,
                    onCancel = onCancel
                )
            }
        }
    }
}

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
