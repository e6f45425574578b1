/*
 * Adds one card per leave request to a lazy list, keyed by request id and with no content type.
 * Each card receives the request and a flag that is true only when role equals "STUDENT". It also
 * receives five callbacks. Three send "submit", "withdraw" or "cancel" for that request to the
 * view model. The other two write the request into the review-target or detail-target state
 * holder.
 */
package com.ralvero.app.ui.leave

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralvero.app.data.remote.RemoteLeaveRequest
import com.ralvero.app.viewmodel.LeaveViewModel

/**
 * The cast holds because leaveRequestItems passes only a typed request list.
 */
private fun leaveRequestItem(
    items: List<Any?>,
    role: String,
    viewModel: LeaveViewModel,
    reviewTargetState: MutableState<RemoteLeaveRequest?>,
    detailTargetState: MutableState<RemoteLeaveRequest?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val request = items[index] as RemoteLeaveRequest
    LeaveCard(
        request,
        role == "STUDENT",
        { viewModel.studentAction(request, "submit") },
        { viewModel.studentAction(request, "withdraw") },
        { viewModel.studentAction(request, "cancel") },
        { reviewTargetState.value = request },
        { detailTargetState.value = request },
    )
}

/**
 * Emits one card per request, keyed by request id.
 */
internal fun LazyListScope.leaveRequestItems(
    requests: List<RemoteLeaveRequest>,
    role: String,
    viewModel: LeaveViewModel,
    reviewTarget: MutableState<RemoteLeaveRequest?>,
    detailTarget: MutableState<RemoteLeaveRequest?>,
) = items(
    count = requests.size,
    key = leaveListKeyOf({ (it as RemoteLeaveRequest).id }, requests),
    contentType = leaveListContentTypeOf(leaveListNoContentType(), requests),
    itemContent = leaveRequestItem(requests, role, viewModel, reviewTarget, detailTarget),
)
