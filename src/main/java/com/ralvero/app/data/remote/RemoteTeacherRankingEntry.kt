/*
 * Holds one ranking row: rank, display name, score, valid count and an isMe flag.
 */
package com.ralvero.app.data.remote

data class RemoteTeacherRankingEntry(
    val rank: Int,
    val displayName: String,
    val score: Double,
    val validCount: Int,
    val isMe: Boolean
)
