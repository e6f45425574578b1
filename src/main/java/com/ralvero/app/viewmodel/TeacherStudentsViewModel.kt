/*
 * Drives a teacher's screen of assigned classes, the students of one chosen class and one
 * student's detail, all kept in one state flow that the UI observes. Each load first fetches an
 * access token and stops with an error if it is blank, then calls the remote client and folds its
 * Result into new state. The expected order is loadClasses, then selectClass (which clears the old
 * list and calls loadStudents), then openStudentDetail and closeStudentDetail.
 */
package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.remote.getTeacherStudentDetail
import com.ralvero.app.data.remote.listTeacherAssignedClasses
import com.ralvero.app.data.remote.listTeacherStudents
import com.ralvero.app.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class TeacherStudentsViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val apiClient: QcmApiClient
) : ViewModel() {
    /**
     * Most updates copy the current value so that untouched fields survive; loadClasses instead
     * builds a fresh state.
     */
    private val _state = MutableStateFlow(TeacherStudentsUiState())
    val state: StateFlow<TeacherStudentsUiState> = _state.asStateFlow()

    fun loadClasses() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                // A fresh state also resets isLoading and drops any classes or selection shown
                // before.
                _state.value = TeacherStudentsUiState(error = "登录状态已失效，请重新登录")
                return@launch
            }
            // Both outcomes build a new state rather than copying, so a selected class, its
            // students and any open detail are dropped, and isLoading returns to false.
            apiClient.listTeacherAssignedClasses(token).fold(
                onSuccess = { classes ->
                    _state.value = TeacherStudentsUiState(
                        classes = classes.map { item ->
                            TeacherAssignedClassUi(
                                classId = item.classId,
                                className = item.className,
                                classCode = item.classCode,
                                collegeName = item.collegeName
                            )
                        }
                    )
                },
                onFailure = { error ->
                    _state.value = TeacherStudentsUiState(error = error.message ?: "班级加载失败")
                }
            )
        }
    }

    /**
     * The old class's rows, count and open detail are cleared before the fetch, so the screen
     * never shows another class's students while the new list loads.
     */
    fun selectClass(classId: String, search: String = "") {
        _state.value = _state.value.copy(
            selectedClassId = classId,
            students = emptyList(),
            total = 0,
            search = search,
            selectedStudentId = null,
            studentDetail = null,
            error = null
        )
        loadStudents(classId, search)
    }

    /**
     * The default class is read at call time, and with no class selected the method returns
     * without launching; each request asks for at most 100 rows, while total takes the payload's
     * second value.
     */
    fun loadStudents(classId: String? = _state.value.selectedClassId, search: String = "") {
        val targetClassId = classId ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            // If the user switches from class A to B while A's request is in flight, A's result is
            // dropped before fold and A never resets isLoading, so B's load must clear it.
            apiClient.listTeacherStudents(
                accessToken = token,
                classId = targetClassId,
                search = search,
                limit = 100
            ).also {
                // Another class was picked meanwhile: its own load writes the list.
                if (_state.value.selectedClassId != targetClassId) return@launch
            }.fold(
                onSuccess = { payload ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        selectedClassId = targetClassId,
                        students = payload.first,
                        total = payload.second,
                        search = search
                    )
                },
                onFailure = { error ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = error.message ?: "学生列表加载失败"
                    )
                }
            )
        }
    }

    /**
     * The previous studentDetail is not cleared here, so it stays visible until a success replaces
     * it.
     */
    fun openStudentDetail(studentId: String, includePhone: Boolean = false) {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                selectedStudentId = studentId,
                phoneLoading = includePhone,
                error = null
            )
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(
                    selectedStudentId = null,
                    phoneLoading = false,
                    error = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            // On failure only the selection and phoneLoading are reset and studentDetail keeps its
            // old value; success clears error again.
            apiClient.getTeacherStudentDetail(
                accessToken = token,
                userId = studentId,
                includePhone = includePhone
            ).fold(
                onSuccess = { detail ->
                    _state.value = _state.value.copy(
                        studentDetail = detail,
                        phoneLoading = false,
                        error = null
                    )
                },
                onFailure = { error ->
                    _state.value = _state.value.copy(
                        selectedStudentId = null,
                        phoneLoading = false,
                        error = error.message ?: "学生详情加载失败"
                    )
                }
            )
        }
    }

    /**
     * Only detail fields are reset, so the selected class and its list show again as they were.
     */
    fun closeStudentDetail() {
        _state.value = _state.value.copy(
            selectedStudentId = null,
            studentDetail = null,
            phoneLoading = false,
            error = null
        )
    }

    /**
     * Setting a message also clears the current error.
     */
    fun setMessage(message: String) {
        _state.value = _state.value.copy(message = message, error = null)
    }
}
