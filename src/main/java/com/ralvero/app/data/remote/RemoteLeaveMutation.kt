/*
 * Reports a leave request's id, new status and version after a change.
 */
package com.ralvero.app.data.remote

data class RemoteLeaveMutation(
    val id: String,
    val status: String,
    val version: Int
)
