package com.ralvero.app.ui.leave

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ralvero.app.data.remote.RemoteLeaveRequest

/**
 * One of today's requests in the teacher view: a read-only card with review and detail actions.
 */
@Composable
internal fun TodayLeaveItem(

    request: RemoteLeaveRequest,

    reviewTargetAction: (RemoteLeaveRequest) -> Unit,

    detailTargetAction: (RemoteLeaveRequest) -> Unit,

) {

    // Rebuilt only when the callback or request changes, so LeaveCard gets a stable lambda across
    // recompositions.
    val reviewAction = remember(reviewTargetAction, request) {

        { reviewTargetAction(request) }

    }

    val detailAction = remember(detailTargetAction, request) {

        { detailTargetAction(request) }

    }

    // studentMode is false, so the card never shows the submit, withdraw and cancel buttons.
    LeaveCard(

        request = request,

        studentMode = false,

        onSubmit = {},

        onWithdraw = {},

        onCancel = {},

        onReview = reviewAction,

        onDetail = detailAction,

    )

}
