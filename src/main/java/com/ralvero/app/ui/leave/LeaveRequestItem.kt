package com.ralvero.app.ui.leave

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralvero.app.data.remote.RemoteLeaveRequest
import com.ralvero.app.viewmodel.LeaveViewModel

/**
 * One row of the request list. The flag passed is an exact, case-sensitive match on "STUDENT".
 * Review and detail clicks only store this request in their state holders.
 */
@Composable
internal fun LeaveScreenItem(
    item: RemoteLeaveRequest,
    role: String,
    viewModel: LeaveViewModel,
    reviewTarget: MutableState<RemoteLeaveRequest?>,
    detailTarget: MutableState<RemoteLeaveRequest?>,
) {
    val request = item
    LeaveCard(
        request,
        role == "STUDENT",
        { viewModel.studentAction(request, "submit") },
        { viewModel.studentAction(request, "withdraw") },
        { viewModel.studentAction(request, "cancel") },
        { reviewTarget.value = request },
        { detailTarget.value = request },
    )
}
