/*
 * Holds what a teacher workspace screen shows (courses, a ranking summary, notifications and a
 * roster) plus loading, message and error fields; the defaults describe an empty, idle screen.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteClassroomRoster
import com.ralvero.app.data.remote.RemoteNotification
import com.ralvero.app.data.remote.RemoteTeacherCourse
import com.ralvero.app.data.remote.RemoteTeacherRankingSummary

data class TeacherWorkspaceUiState(
    val isLoading: Boolean = false,
    val courses: List<RemoteTeacherCourse> = emptyList(),
    val ranking: RemoteTeacherRankingSummary? = null,
    val notifications: List<RemoteNotification> = emptyList(),
    val roster: RemoteClassroomRoster? = null,
    val message: String? = null,
    val error: String? = null
)
