/*
 * Holds a teacher's view of assigned classes, the selected class's students with their total, the
 * search text, and one selected student's detail, plus separate loading flags for the list and
 * phone lookup.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteTeacherStudent
import com.ralvero.app.data.remote.RemoteTeacherStudentDetail

data class TeacherStudentsUiState(
    val isLoading: Boolean = false,
    val classes: List<TeacherAssignedClassUi> = emptyList(),
    val selectedClassId: String? = null,
    val students: List<RemoteTeacherStudent> = emptyList(),
    val total: Int = 0,
    val search: String = "",
    val selectedStudentId: String? = null,
    val studentDetail: RemoteTeacherStudentDetail? = null,
    /** 正在拉取手机号 */
    val phoneLoading: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
