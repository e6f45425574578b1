/*
 * Holds one assignment's id, scope type, scope id and status, all as strings.
 */
package com.ralvero.app.data.remote

data class RemoteCounselorAssignment(
    val id: String,
    val scopeType: String,
    val scopeId: String,
    val status: String
)
