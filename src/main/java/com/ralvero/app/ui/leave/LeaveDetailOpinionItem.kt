package com.ralvero.app.ui.leave

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ralvero.app.data.remote.RemoteLeaveApprovalOpinion

/**
 * Every entry in items must be a RemoteLeaveApprovalOpinion, or the cast throws
 * ClassCastException.
 */
private fun leaveDetailOpinionItem(items: List<Any?>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    ApprovalOpinionRow(items[index] as RemoteLeaveApprovalOpinion)
}
