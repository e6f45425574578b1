/*
 * Holds one session's id, title, number, start time as a string, and status.
 */
package com.ralvero.app.data.remote

data class RemoteCourseSession(
    val id: String,
    val title: String,
    val sessionNumber: Int,
    val startsAt: String,
    val status: String
)
