package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.repository.AuthRepository
import com.ralvero.app.data.repository.OperationsRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the admin workspace state and fills it from the operations repository with the user's
 * access token.
 */
class OperationsViewModel(
    private val authRepository: AuthRepository,
    private val operationsRepository: OperationsRepository
) : ViewModel() {

    private val _adminState = MutableStateFlow(AdminWorkspaceUiState())

    // Loads the admin workspace: marks the state as loading, fetches the access token, starts the
    // dashboard requests in parallel, waits for each result and publishes the combined state.
    fun loadAdminWorkspace() {
        viewModelScope.launch {
            // copy keeps the sections already shown visible while the reload runs.
            _adminState.value = _adminState.value.copy(isLoading = true, errorMessage = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                // A blank token replaces the whole state, so previously loaded sections are
                // cleared too.
                _adminState.value = AdminWorkspaceUiState(errorMessage = "登录状态已失效，请重新登录")
                return@launch
            }
            // Snapshot taken before the requests so a failed summary can fall back to the last one
            // shown.
            val current = _adminState.value
            // The requests run in viewModelScope, not as children of this coroutine.
            val summaryDeferred = viewModelScope.async { operationsRepository.adminSummary(token).getOrNull() }
            val usersDeferred = viewModelScope.async { operationsRepository.adminUsers(token).getOrNull() }
            val catalogDeferred = viewModelScope.async { operationsRepository.adminCatalog(token).getOrNull() }
            val evaluationPeriodsDeferred = viewModelScope.async { operationsRepository.adminEvaluationPeriods(token).getOrNull().orEmpty() }
            val rankSeasonsDeferred = viewModelScope.async { operationsRepository.adminRankSeasons(token).getOrNull().orEmpty() }
            val pendingDeferred = viewModelScope.async { operationsRepository.adminPendingAdoptions(token).getOrNull().orEmpty() }
            val reportsDeferred = viewModelScope.async { operationsRepository.adminReports(token).getOrNull().orEmpty() }
            val announcementsDeferred = viewModelScope.async { operationsRepository.adminAnnouncements(token).getOrNull().orEmpty() }
            val auditLogsDeferred = viewModelScope.async { operationsRepository.adminAuditLogs(token).getOrNull().orEmpty() }
            val rarePetsDeferred = viewModelScope.async { operationsRepository.adminRarePetSpawns(token).getOrNull().orEmpty() }
            // One response carries candidates, grants and logs; a failure empties all three.
            val temporaryAdminsDeferred = viewModelScope.async { operationsRepository.adminTemporaryAdmins(token).getOrNull() }
            val counselorsDeferred = viewModelScope.async { operationsRepository.adminCounselors(token).getOrNull().orEmpty() }
            val staffClassDeferred = viewModelScope.async { operationsRepository.adminStaffClasses(token).getOrNull() }
            // Awaiting in order still takes only as long as the slowest request, since all were
            // started above.
            val summary = summaryDeferred.await()
            val users = usersDeferred.await()
            val catalog = catalogDeferred.await()
            val evaluationPeriods = evaluationPeriodsDeferred.await()
            val rankSeasons = rankSeasonsDeferred.await()
            val pending = pendingDeferred.await()
            val reports = reportsDeferred.await()
            val announcements = announcementsDeferred.await()
            val auditLogs = auditLogsDeferred.await()
            val rarePets = rarePetsDeferred.await()
            val temporaryAdmins = temporaryAdminsDeferred.await()
            val counselors = counselorsDeferred.await()
            val staffClass = staffClassDeferred.await()
            // A fresh state: apart from summary, every failed section shows as null or empty
            // rather than its previous value.
            _adminState.value = AdminWorkspaceUiState(
                summary = summary ?: current.summary,
                users = users,
                catalog = catalog,
                evaluationPeriods = evaluationPeriods,
                rankSeasons = rankSeasons,
                adoptions = pending,
                reports = reports,
                announcements = announcements,
                auditLogs = auditLogs,
                rarePetSpawns = rarePets,
                temporaryAdmins = temporaryAdmins?.candidates.orEmpty(),
                temporaryAdminGrants = temporaryAdmins?.grants.orEmpty(),
                temporaryAdminLogs = temporaryAdmins?.logs.orEmpty(),
                counselors = counselors,
                staffClassAssignments = staffClass?.assignments.orEmpty(),
                staffClassCandidates = staffClass?.candidates.orEmpty(),
                staffClasses = staffClass?.classes.orEmpty()
            )
        }
    }

}
