/*
 * Immutable holder for one rank point event; effectiveAt is kept as an unparsed String.
 */
package com.ralvero.app.data.remote

data class RemoteRankPointEvent(
    val id: String,
    val eventType: String,
    val businessType: String,
    val appliedPoints: Int,
    val status: String,
    val effectiveAt: String,
)
