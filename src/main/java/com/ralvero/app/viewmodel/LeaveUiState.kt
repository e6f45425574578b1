/*
 * Holds one immutable snapshot of a leave screen: the request lists, today's class summaries, an
 * optional detail, and separate loading flags, message and error.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteLeaveDetail
import com.ralvero.app.data.remote.RemoteLeaveRequest
import com.ralvero.app.data.remote.RemoteTodayLeaveClassSummary

/**
 * Every field has a default, so LeaveUiState() is an idle state with no items, no detail and no
 * message or error.
 */
data class LeaveUiState(
    val loading: Boolean = false,
    val items: List<RemoteLeaveRequest> = emptyList(),
    val todaySummaryItems: List<RemoteTodayLeaveClassSummary> = emptyList(),
    val todayLeaveRequests: List<RemoteLeaveRequest> = emptyList(),
    val hasCounselorCapability: Boolean = false,
    val detail: RemoteLeaveDetail? = null,
    val detailLoading: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
