/*
 * Draws the leave request at a given index as a LeaveCard. It wires only the review and detail
 * callbacks to that request; the student-only callbacks get empty lambdas.
 */
package com.ralvero.app.ui.leave

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ralvero.app.data.remote.RemoteLeaveRequest

@Composable
fun TodayLeaveItemContent(

    scope: LazyItemScope,

    index: Int,

    items: List<RemoteLeaveRequest>,

    reviewTargetAction: (RemoteLeaveRequest) -> Unit,

    detailTargetAction: (RemoteLeaveRequest) -> Unit,

) {

    // Throws if index is outside items.
    val request = items[index]

    // Remembered so the lambda keeps the same identity across recompositions until the callback or
    // the request changes.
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
