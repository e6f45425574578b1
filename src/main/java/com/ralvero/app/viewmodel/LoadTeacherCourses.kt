/*
 * Fetches the teacher course list through apiClient and hands back its Result without changes.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteTeacherCourse
import com.ralvero.app.data.remote.listTeacherCourses

suspend fun OperationsViewModel.loadTeacherCourses(token: String): Result<List<RemoteTeacherCourse>> {
    return apiClient.listTeacherCourses(token)
}
