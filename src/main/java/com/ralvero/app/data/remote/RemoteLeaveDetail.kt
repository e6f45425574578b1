/*
 * Carries one leave request in full as remote data, including its approval opinions, with times
 * kept as unparsed strings.
 */
package com.ralvero.app.data.remote

/**
 * Optional fields are nullable rather than given defaults.
 */
data class RemoteLeaveDetail(
    val id: String,
    val studentName: String,
    val studentNumber: String,
    val leaveType: String,
    val startsAt: String,
    val endsAt: String,
    val reason: String?,
    val leavesCampus: Boolean?,
    val emergencyContact: String?,
    val status: String,
    val displayStatus: String,
    val version: Int,
    val submittedAt: String?,
    val approvedAt: String?,
    val cancelledAt: String?,
    val approvalOpinions: List<RemoteLeaveApprovalOpinion>
)
