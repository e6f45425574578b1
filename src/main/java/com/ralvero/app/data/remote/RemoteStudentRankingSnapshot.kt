/*
 * Holds one ranking snapshot: its list of entries, the student's own entry and a highest-rank
 * label.
 */
package com.ralvero.app.data.remote

data class RemoteStudentRankingSnapshot(
    val available: Boolean = false,
    val reason: String? = null,
    val snapshotKey: String? = null,
    val scope: String = "CLASS",
    val metric: String = "COMPOSITE",
    val entries: List<RemoteRankingEntry> = emptyList(),
    val myRank: RemoteRankingEntry? = null,
    val highestRankLabel: String? = null
)
