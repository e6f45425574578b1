package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.repository.AuthRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OperationsViewModel(
    private val authRepository: AuthRepository,
    private val apiClient: QcmApiClient
) : ViewModel() {

    private val _adminState = MutableStateFlow(AdminWorkspaceUiState())

    fun syncCounselorClasses(staffUserId: String, desiredClassIds: List<String>) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // No request is sent and the loading flag stays unchanged.
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    adminError = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            // This clears the last error and message so that an old result is not shown next to
            // the new request.
            _adminState.value = _adminState.value.copy(
                isAdminLoading = true,
                adminError = null,
                adminMessage = null
            )
            apiClient.syncStaffClasses(
                token = token,
                staffUserId = staffUserId,
                classIds = desiredClassIds,
                staffType = "COUNSELOR"
            )
                .onSuccess { result ->
                    _adminState.value = _adminState.value.copy(
                        isAdminLoading = false,
                        adminMessage = result
                    )
                    // This is only called after a successful save. A failure leaves the shown
                    // lists untouched.
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isAdminLoading = false,
                        adminError = error.message ?: "辅导员授权保存失败"
                    )
                }
        }
    }

    // Reloads the admin lists in parallel; a failed request keeps the list already shown.
    fun refreshAdminRealtime() {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // An expired login is skipped without an error, unlike syncCounselorClasses.
            if (token.isBlank()) {
                return@launch
            }
            // Each fetch catches its own exception inside its async. One failed request then
            // neither cancels the others nor ends this launch.
            val pendingDeferred = async { runCatching { apiClient.fetchPendingUsers(token) } }
            val reportsDeferred = async { runCatching { apiClient.fetchReports(token) } }
            val announcementsDeferred = async { runCatching { apiClient.fetchAnnouncements(token) } }
            val auditLogsDeferred = async { runCatching { apiClient.fetchAuditLogs(token) } }
            val rarePetsDeferred = async { runCatching { apiClient.fetchRarePetSpecies(token) } }
            val evaluationPeriodsDeferred = async { runCatching { apiClient.fetchEvaluationPeriods(token) } }
            val rankSeasonsDeferred = async { runCatching { apiClient.fetchRankSeasons(token) } }
            val staffClassWorkspaceDeferred = async { runCatching { apiClient.fetchStaffClassWorkspace(token) } }

            // The fallback reads the state as it is once the request has finished, so a change
            // made while the requests ran is kept.
            val pendingUsers = pendingDeferred.await().getOrElse { _adminState.value.pendingUsers }
            val forumReports = reportsDeferred.await().getOrElse { _adminState.value.forumReports }
            val announcements = announcementsDeferred.await().getOrElse { _adminState.value.announcements }
            val auditLogs = auditLogsDeferred.await().getOrElse { _adminState.value.auditLogs }
            val rarePets = rarePetsDeferred.await().getOrElse { _adminState.value.rarePetSpecies }
            val evaluationPeriods = evaluationPeriodsDeferred.await().getOrElse { _adminState.value.evaluationPeriods }
            val rankSeasons = rankSeasonsDeferred.await().getOrElse { _adminState.value.rankSeasons }
            // The three staff lists come from one request, so a failed fetch keeps all three of
            // them as they were.
            val staffWorkspace = staffClassWorkspaceDeferred.await().getOrNull()

            // This clears the error even when every request failed. isAdminLoading is left as it
            // is.
            _adminState.value = _adminState.value.copy(
                pendingUsers = pendingUsers,
                forumReports = forumReports,
                announcements = announcements,
                auditLogs = auditLogs,
                rarePetSpecies = rarePets,
                evaluationPeriods = evaluationPeriods,
                rankSeasons = rankSeasons,
                staffClassAssignments = staffWorkspace?.assignments ?: _adminState.value.staffClassAssignments,
                staffClassCandidates = staffWorkspace?.candidates ?: _adminState.value.staffClassCandidates,
                assignableClasses = staffWorkspace?.classes ?: _adminState.value.assignableClasses,
                adminError = null
            )
        }
    }

}
