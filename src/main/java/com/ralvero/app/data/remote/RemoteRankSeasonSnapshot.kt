/*
 * Holds a season snapshot. Its defaults give an unavailable snapshot with no current state,
 * history or events.
 */
package com.ralvero.app.data.remote

data class RemoteRankSeasonSnapshot(
    val available: Boolean = false,
    val reason: String? = null,
    val current: RemoteRankSeasonCurrent? = null,
    val history: List<RemoteRankSeasonHistory> = emptyList(),
    val events: List<RemoteRankPointEvent> = emptyList(),
)
