/*
 * Holds a leave request without approval opinions, with times kept as unparsed strings.
 */
package com.ralvero.app.data.remote

/**
 * Trailing text fields default to empty strings, not null.
 */
data class RemoteLeaveRequest(
    val id: String,
    val leaveType: String,
    val startsAt: String,
    val endsAt: String,
    val status: String,
    val version: Int,
    val reason: String = "",
    val studentName: String = "",
    val studentNumber: String = "",
    val className: String = "",
    val submittedAt: String = ""
)
