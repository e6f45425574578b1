/*
 * Bundles two strings and two Int counts into one value-compared record.
 */
package com.ralvero.app.data.remote

data class RemoteTodayLeaveClassSummary(
    val classId: String,
    val className: String,
    val pendingStudentCount: Int,
    val approvedStudentCount: Int
)
