/*
 * Chooses which leave-screen layout to show from the shared UI state and the user's role. The
 * `when` branches are checked in order: a full-screen spinner, the teacher "today" view, an error
 * message, an empty placeholder, and finally the request list. Child views never change screen
 * state directly. Instead they write into `MutableState` holders owned by the caller: the request
 * to review, the request to show in detail, and the batch-reject dialog flag.
 */
package com.ralvero.app.ui.leave

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteLeaveRequest
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.LeaveUiState
import com.ralvero.app.viewmodel.LeaveViewModel

@Composable
internal fun LeaveScreenBody(
    innerPadding: PaddingValues,
    role: String,
    uiState: State<LeaveUiState>,
    viewModel: LeaveViewModel,
    reviewTarget: MutableState<RemoteLeaveRequest?>,
    reviewRejectDialog: MutableState<Boolean>,
    detailTarget: MutableState<RemoteLeaveRequest?>,
) {
    when {
        // The spinner replaces the whole screen only while loading and all three lists are empty.
        // A refresh over existing data keeps the current content visible.
        uiState.value.loading &&
            uiState.value.items.isEmpty() &&
            uiState.value.todaySummaryItems.isEmpty() &&
            uiState.value.todayLeaveRequests.isEmpty() -> Box(
            Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator() }

        // Teachers get the dedicated "today" view instead of the plain request list
        role == "TEACHER" -> Box(Modifier.padding(innerPadding)) {
            // This branch sits before the error and empty checks. So teachers never reach the
            // error text or the empty placeholder below. Batch reject only raises the dialog flag
            // and passes no request.
            TeacherTodayLeaveContent(
                state = uiState.value,
                onReview = { reviewTarget.value = it },
                onBatchReject = { reviewRejectDialog.value = true },
                onDetail = { detailTarget.value = it },
            )
        }

        // An error shows only when there are no items. If items exist, the error is ignored here
        // and the list below is drawn.
        uiState.value.error != null && uiState.value.items.isEmpty() -> Box(
            Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.Center,
        ) {
            Text(uiState.value.error!!, color = errorRed)
        }

        // Reaching this branch means the item list is empty and no error is set.
        uiState.value.items.isEmpty() -> Box(
            Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    Icons.Filled.EventBusy,
                    null,
                    modifier = Modifier.size(48.dp),
                    tint = textSecondary,
                )
                Spacer(Modifier.height(10.dp))
                // Students see a "no leave records yet" message. Every other non-teacher role sees
                // "no pending applications".
                Text(
                    if (role == "STUDENT") "还没有请假记录" else "当前没有待处理申请",
                )
            }
        }
        else -> {
            // The 96dp bottom content padding adds extra scroll room below the last card.
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(16.dp),
                contentPadding = PaddingValues(bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The reject-dialog flag is not passed here, so list items can only set the review
                // or detail target.
                leaveRequestItems(
                    uiState.value.items,
                    role = role,
                    viewModel = viewModel,
                    reviewTarget = reviewTarget,
                    detailTarget = detailTarget,
                )
            }
        }
    }
}
