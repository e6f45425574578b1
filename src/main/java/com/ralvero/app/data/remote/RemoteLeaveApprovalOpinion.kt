/*
 * Records one action's optional opinion, its fromStatus-to-toStatus change and requestVersion.
 */
package com.ralvero.app.data.remote

data class RemoteLeaveApprovalOpinion(
    val action: String,
    val opinion: String?,
    val fromStatus: String,
    val toStatus: String,
    val requestVersion: Int,
    val createdAt: String,
)
