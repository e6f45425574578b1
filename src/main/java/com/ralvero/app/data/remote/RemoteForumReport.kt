/*
 * Describes one report on a target named by targetType and targetId, with reason, status and
 * reporter.
 */
package com.ralvero.app.data.remote

data class RemoteForumReport(
    val id: String,
    val targetType: String,
    val targetId: String,
    val reasonCode: String,
    val reasonDetail: String?,
    val status: String,
    val reporterDisplayName: String,
    val reporterRole: String,
    val createdAt: String,
)
