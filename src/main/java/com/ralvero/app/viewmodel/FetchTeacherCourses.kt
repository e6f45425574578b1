/*
 * Passes the course list Result straight through, so callers handle failures themselves, unlike
 * the admin fetches.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteTeacherCourse
import com.ralvero.app.data.remote.listTeacherCourses

internal suspend fun OperationsViewModel.fetchTeacherCourses(token: String): Result<List<RemoteTeacherCourse>> {
    return apiClient.listTeacherCourses(token)
}
