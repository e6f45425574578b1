/*
 * One classroom score entry: point change, reason code, optional note, status and time.
 */
package com.ralvero.app.data.remote

data class RemoteClassroomRecord(
    val id: String,
    val scoreDelta: Int,
    val reasonCode: String,
    val note: String?,
    val status: String,
    val recordedAt: String,
)
