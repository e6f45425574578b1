/*
 * Carries one remote evaluation period: its key, status, start and deadline timestamps kept as
 * unparsed strings, and submitted versus eligible counts.
 */
package com.ralvero.app.data.remote

data class RemoteEvaluationPeriod(
    val id: String,
    val periodKey: String,
    val startsAt: String,
    val deadlineAt: String,
    val status: String,
    val submissionCount: Int,
    val eligibleCount: Int,
)
