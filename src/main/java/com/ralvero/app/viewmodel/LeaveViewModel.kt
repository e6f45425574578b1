/*
 * Backs the leave screens with one observable UI state: load picks a fetch path by role and fills
 * that state. createDraft, studentAction and review run a remote change through mutate, then
 * silently reload the list. loadDetail and clearDetail manage a separate detail slot. Realtime
 * leave events re-run the last load without showing a spinner.
 */
package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.remote.RemoteLeaveRequest
import com.ralvero.app.data.remote.RemoteTeacherCounselorAssignments
import com.ralvero.app.data.remote.createLeaveDraft
import com.ralvero.app.data.remote.getLeaveDetail
import com.ralvero.app.data.remote.getTeacherCounselorAssignments
import com.ralvero.app.data.remote.getTodayLeaveClassSummary
import com.ralvero.app.data.remote.getTodayTeacherLeaveRequests
import com.ralvero.app.data.remote.listCounselorLeaveRequests
import com.ralvero.app.data.remote.listMyLeaveRequests
import com.ralvero.app.data.remote.reviewLeaveRequest
import com.ralvero.app.data.remote.transitionLeave
import com.ralvero.app.data.repository.AuthRepository
import com.ralvero.app.realtime.RealtimeEventClient
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class LeaveViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val api: QcmApiClient,
    realtime: RealtimeEventClient,
) : ViewModel() {
    /**
     * Written on the main dispatcher through viewModelScope, and always replaced with copy so that
     * fields the current path does not touch keep their values.
     */
    private val _state = MutableStateFlow(LeaveUiState())
    val state: StateFlow<LeaveUiState> = _state.asStateFlow()
    /**
     * Holds the role from the last load; while it is empty, realtime events are ignored because
     * there is nothing to reload.
     */
    private var activeRole: String = ""

    init {
        viewModelScope.launch {
            // An event type starting with "leave." or equal to "sync.resync_required" triggers a
            // silent reload for the remembered role, so the list refreshes without the loading
            // flag flashing.
            realtime.events.collect { event ->
                if (activeRole.isNotBlank() && (event.eventType.startsWith("leave.") || event.eventType == "sync.resync_required")) {
                    load(activeRole, silent = true)
                }
            }
        }
    }

    /**
     * Silent reloads leave loading and error alone, so a message or error set by mutate survives.
     * Every path still sets loading to false when it finishes.
     */
    fun load(role: String, silent: Boolean = false) {
        activeRole = role
        viewModelScope.launch {
            if (!silent) _state.value = _state.value.copy(loading = true, error = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                // Replaces the whole state rather than copying it, so the items, detail and
                // teacher fields already loaded are dropped along with the expired session.
                _state.value = LeaveUiState(error = "登录已失效，请重新登录")
                return@launch
            }
            // Teachers get a separate multi-request path; every other role fetches a single list.
            if (role == "TEACHER") {
                loadTeacher(token)
                return@launch
            }
            val result = when (role) {
                "STUDENT" -> api.listMyLeaveRequests(token)
                "PLATFORM_ADMIN", "COUNSELOR", "COLLEGE_ADMIN", "SUPER_ADMIN", "SCHOOL_ADMIN" -> api.listCounselorLeaveRequests(token)
                else -> {
                    // An unrecognised role keeps the current items and only reports the error.
                    _state.value = _state.value.copy(loading = false, error = "当前角色无请假权限")
                    return@launch
                }
            }
            _state.value = result.fold(
                onSuccess = { _state.value.copy(loading = false, items = it) },
                onFailure = { _state.value.copy(loading = false, error = it.message ?: "请假数据加载失败") },
            )
        }
    }

    /**
     * The class summary is required, so its failure aborts the load. A failed assignments call is
     * treated as having no counselor capability. Without that capability, today's requests and the
     * list are empty and are never fetched.
     */
    private suspend fun loadTeacher(token: String) {
        val classesResult = withContext(Dispatchers.IO) {
            api.getTodayLeaveClassSummary(token)
        }
        val classes = classesResult.getOrElse {
            _state.value = _state.value.copy(
                loading = false,
                error = it.message ?: "今日请假数据加载失败，请重试",
            )
            return
        }
        val access = withContext(Dispatchers.IO) {
            api.getTeacherCounselorAssignments(token)
        }.getOrElse {
            RemoteTeacherCounselorAssignments(hasCounselorCapability = false, classes = emptyList())
        }
        val todays =
            if (!access.hasCounselorCapability) emptyList()
            else withContext(Dispatchers.IO) {
                api.getTodayTeacherLeaveRequests(token)
            }.getOrElse {
                _state.value = _state.value.copy(
                    loading = false,
                    error = it.message ?: "今日请假记录加载失败，请重试",
                )
                return
            }
        // Writes all teacher fields in one copy, so observers never see a partial teacher state.
        _state.value = _state.value.copy(
            loading = false,
            items = if (access.hasCounselorCapability) {
                api.listCounselorLeaveRequests(token).getOrDefault(emptyList())
            } else emptyList(),
            todayLeaveRequests = todays,
            todaySummaryItems = classes,
            hasCounselorCapability = access.hasCounselorCapability,
        )
    }

    fun createDraft(leaveType: String, startsAt: String, endsAt: String, reason: String, leavesCampus: Boolean, emergencyContact: String) {
        viewModelScope.launch {
            mutate {
                val token = authRepository.getAccessToken()
                api.createLeaveDraft(token, leaveType, startsAt, endsAt, reason, leavesCampus, emergencyContact).getOrThrow()
                "草稿已保存"
            }
            // The reload runs whether or not the draft was saved; being silent, it keeps the
            // draft's message or error for the snackbar.
            load("STUDENT", silent = true)
        }
    }

    /**
     * Always reloads as STUDENT, which also sets activeRole to STUDENT for later realtime
     * refreshes.
     */
    fun studentAction(request: RemoteLeaveRequest, action: String) {
        viewModelScope.launch {
            mutate {
                val token = authRepository.getAccessToken()
                api.transitionLeave(token, request, action).getOrThrow()
                "操作已提交"
            }
            load("STUDENT", silent = true)
        }
    }

    fun review(request: RemoteLeaveRequest, action: String, opinion: String) {
        viewModelScope.launch {
            mutate {
                val token = authRepository.getAccessToken()
                api.reviewLeaveRequest(token, request, action, opinion).getOrThrow()
                "审批已完成"
            }
            // Reloads with whichever role was loaded last, so reviewers see their own list again.
            load(activeRole, silent = true)
        }
    }

    /**
     * Uses detailLoading instead of loading, so the list spinner is not affected, but it still
     * clears the shared error.
     */
    fun loadDetail(requestId: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(detailLoading = true, error = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(detailLoading = false, error = "登录已失效，请重新登录")
                return@launch
            }
            _state.value = api.getLeaveDetail(token, requestId).fold(
                onSuccess = { _state.value.copy(detail = it, detailLoading = false) },
                onFailure = {
                    _state.value.copy(detailLoading = false, error = it.message ?: "请假详情加载失败")
                },
            )
        }
    }

    /**
     * Keeps the list fields intact and resets only the detail slot.
     */
    fun clearDetail() {
        _state.value = _state.value.copy(detail = null, detailLoading = false)
    }

    /**
     * Clears both message and error together.
     */
    fun clearFeedback() {
        _state.value = _state.value.copy(message = null, error = null)
    }

    /**
     * Any exception from block, including getOrThrow() failures, becomes error; the
     * returned string becomes message.
     */
    private suspend fun mutate(block: suspend () -> String) {
        // Clearing message and error before the block runs keeps an old result from being shown
        // again as if it came from this change.
        _state.value = _state.value.copy(loading = true, message = null, error = null)
        _state.value = runCatching { block() }.fold(
            onSuccess = { _state.value.copy(loading = false, message = it) },
            onFailure = { _state.value.copy(loading = false, error = it.message ?: "操作失败，请稍后重试") },
        )
    }
}
