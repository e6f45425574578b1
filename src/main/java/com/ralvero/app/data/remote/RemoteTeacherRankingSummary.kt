/*
 * Wraps one ranking result, where rank and score may be null beside the availability flag.
 */
package com.ralvero.app.data.remote

data class RemoteTeacherRankingSummary(
    val available: Boolean,
    val rank: Int?,
    val score: Double?,
    val validCount: Int,
    val snapshotKey: String?,
    val reason: String?,
    val entries: List<RemoteTeacherRankingEntry> = emptyList()
)
