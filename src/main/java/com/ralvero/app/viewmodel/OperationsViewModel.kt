/*
 * Drives two separate screens from one view model, a teacher workspace and an admin workspace,
 * each published as its own StateFlow of an immutable UI state. Every public action follows the
 * same path: it launches on viewModelScope, reads the access token from AuthRepository, stops
 * early on a blank token, calls a QcmApiClient extension that returns a Result, and writes
 * loading, message or error into the matching state with copy. Most admin writes end by calling
 * loadAdminWorkspace, which rebuilds the whole admin state from parallel requests and keeps the
 * action's message. The teacher side also listens to realtime events, but only after the teacher
 * workspace has been loaded once.
 */
package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.remote.adjustAdminWallet
import com.ralvero.app.data.remote.assignCounselor
import com.ralvero.app.data.remote.assignStaffClasses
import com.ralvero.app.data.remote.changeTemporaryAdminGrant
import com.ralvero.app.data.remote.createAdminEvaluationPeriod
import com.ralvero.app.data.remote.createAdminRankSeason
import com.ralvero.app.data.remote.createAdminUsers
import com.ralvero.app.data.remote.createOrganization
import com.ralvero.app.data.remote.createTemporaryAdminGrant
import com.ralvero.app.data.remote.deleteOrganization
import com.ralvero.app.data.remote.deleteTemporaryAdminGrant
import com.ralvero.app.data.remote.getTeacherClassroomRoster
import com.ralvero.app.data.remote.getTemporaryAdminWorkspace
import com.ralvero.app.data.remote.grantRarePet
import com.ralvero.app.data.remote.handleAdminForumReport
import com.ralvero.app.data.remote.importOrganizations
import com.ralvero.app.data.remote.listAdminUsers
import com.ralvero.app.data.remote.markNotificationRead
import com.ralvero.app.data.remote.moderateAdminForumComment
import com.ralvero.app.data.remote.moderateAdminForumPost
import com.ralvero.app.data.remote.publishAdminNotification
import com.ralvero.app.data.remote.revealAdminAnonymousAuthor
import com.ralvero.app.data.remote.reviewAdminUser
import com.ralvero.app.data.remote.revokeStaffClasses
import com.ralvero.app.data.remote.revokeTemporaryAdminGrant
import com.ralvero.app.data.remote.searchMembers
import com.ralvero.app.data.remote.searchPetGrantTargets
import com.ralvero.app.data.remote.setCounselorStatus
import com.ralvero.app.data.remote.submitTeacherClassroomRecord
import com.ralvero.app.data.remote.syncStaffClasses
import com.ralvero.app.data.remote.transitionAdminEvaluationPeriod
import com.ralvero.app.data.remote.transitionAdminRankSeason
import com.ralvero.app.data.remote.updateAdminAnnouncement
import com.ralvero.app.data.remote.updateAdminUserRole
import com.ralvero.app.data.remote.updateOrganization
import com.ralvero.app.data.repository.AuthRepository
import com.ralvero.app.realtime.RealtimeEventClient
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Hilt builds this with the auth repository, the API client and the realtime event client. The
 * realtime client is only a constructor parameter, used once by the init block. authRepository and
 * apiClient are internal, so other code in the same module can reach them. loadAdminWorkspace
 * passes this view model, together with the token, to its loader classes.
 */
@HiltViewModel
class OperationsViewModel @Inject constructor(
    internal val authRepository: AuthRepository,
    internal val apiClient: QcmApiClient,
    realtime: RealtimeEventClient
) : ViewModel() {
    /**
     * Holds the teacher screen state. Each write sets .value to a new object, built either with
     * copy or with a fresh TeacherWorkspaceUiState. A fresh object resets every field it does not
     * set to its default.
     */
    private val _teacherState = MutableStateFlow(TeacherWorkspaceUiState())
    /**
     * Read-only view of the teacher state for the UI. Only this class writes through
     * _teacherState.
     */
    val teacherState: StateFlow<TeacherWorkspaceUiState> = _teacherState.asStateFlow()

    /** Set by the first teacher load, so an admin's instance never fetches the teacher workspace. */
    private var teacherWorkspaceLoaded = false

    /**
     * The collector runs for as long as viewModelScope lives. An event is acted on only once
     * teacherWorkspaceLoaded is true. Event types are matched on three prefixes plus one exact
     * name. An event type such as "leave.approved" matches the "leave." prefix.
     * "sync.resync_required" must match exactly, so any other "sync." event is ignored.
     */
    init {
        viewModelScope.launch {
            // Events that leave the teacher a notification refresh the workspace while it is shown.
            realtime.events.collect { event ->
                if (teacherWorkspaceLoaded && (event.eventType.startsWith("notification.") || event.eventType.startsWith("announcement.") ||
                        event.eventType.startsWith("leave.") || event.eventType == "sync.resync_required")
                ) {
                    // Each matching event starts its own refresh coroutine, so a burst of events
                    // can run several refreshes at once. Whichever refresh writes last sets the
                    // final courses, ranking and notifications.
                    refreshTeacherRealtime()
                }
            }
        }
    }

    /**
     * Holds the admin screen state. It is internal, so code elsewhere in the module can also read
     * and write it. It is written the same way as the teacher state, by replacing .value.
     */
    internal val _adminState = MutableStateFlow(AdminWorkspaceUiState())
    /**
     * Read-only admin state for the UI. loadAdminWorkspace replaces it whole, and every other
     * admin action updates it with copy.
     */
    val adminState: StateFlow<AdminWorkspaceUiState> = _adminState.asStateFlow()

    /**
     * Full teacher load. Courses, ranking and notifications are fetched in parallel, and the
     * courses result decides between the error state and the loaded state.
     */
    fun loadTeacherWorkspace() {
        // The flag is set before the coroutine starts, not after a successful load. Realtime
        // refreshes are therefore enabled even while the first load is still running, and even if
        // that load fails.
        teacherWorkspaceLoaded = true
        viewModelScope.launch {
            // copy keeps the courses, roster and notifications already shown while the spinner is
            // up. Only the loading flag and the error change.
            _teacherState.value = _teacherState.value.copy(isLoading = true, error = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                // A blank token replaces the whole state, not a copy. Courses, ranking,
                // notifications and roster are all dropped and only this error remains.
                _teacherState.value = TeacherWorkspaceUiState(error = "登录状态已失效，请重新登录")
                return@launch
            }
            // These three async calls are children of the launched coroutine, so the requests run
            // at the same time. The total wait is roughly that of the slowest one.
            val coursesResult = async { fetchTeacherCourses(token) }
            val rankingResult = async { fetchTeacherRanking(token) }
            val notificationsResult = async { fetchTeacherNotifications(token) }
            val courses = coursesResult.await()
            if (courses.isFailure) {
                // Wait for the other requests before reporting the failure
                rankingResult.await()
                // The courses result is already known to have failed here. The other two results
                // are awaited and then thrown away, so their values never reach the state.
                notificationsResult.await()
                // The error text is the exception message when it has one; otherwise a fixed
                // fallback text is used. Because the whole state is replaced, previously shown
                // data is cleared.
                _teacherState.value = TeacherWorkspaceUiState(error = courses.exceptionOrNull()?.message ?: "教师工作台加载失败")
                return@launch
            }
            // From here on the courses request has succeeded, so getOrThrow below cannot throw.
            val ranking = rankingResult.await()
            val notifications = notificationsResult.await()
            // Only a courses failure is fatal. A failed ranking becomes null and failed
            // notifications an empty list. The whole state is replaced, so roster falls back to
            // its default.
            _teacherState.value = TeacherWorkspaceUiState(
                courses = courses.getOrThrow(),
                ranking = ranking.getOrNull(),
                notifications = notifications.getOrElse { emptyList() }
            )
        }
    }

    /**
     * Fetches the student roster for one course session and stores it in roster. Courses, ranking
     * and notifications stay as they are. message is not cleared here, so a success text set by
     * submitTeacherClassroomRecord stays visible across the reload it triggers.
     */
    fun loadTeacherRoster(courseId: String, sessionId: String) {
        viewModelScope.launch {
            _teacherState.value = _teacherState.value.copy(isLoading = true, error = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                // Unlike the blank-token branch in loadTeacherWorkspace, this one uses copy, so
                // the loaded workspace and any open roster stay on screen beside the error.
                _teacherState.value = _teacherState.value.copy(isLoading = false, error = "登录状态已失效，请重新登录")
                return@launch
            }
            // courseId and sessionId go to the API unchanged. On success the returned roster
            // replaces the old one and isLoading is cleared; on failure the old roster stays.
            val result = apiClient.getTeacherClassroomRoster(token, courseId, sessionId)
            result.fold(
                onSuccess = { _teacherState.value = _teacherState.value.copy(isLoading = false, roster = it) },
                onFailure = { _teacherState.value = _teacherState.value.copy(isLoading = false, error = it.message ?: "学生名单加载失败") }
            )
        }
    }

    /**
     * Quiet refresh used by the realtime listener. It never sets isLoading and never writes an
     * error. With a blank token it does nothing at all.
     */
    fun refreshTeacherRealtime() {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                return@launch
            }
            // It uses loadTeacherCourses, loadOwnTeacherRanking and loadNotifications, not the
            // fetch functions used by loadTeacherWorkspace. All three must return a Result for the
            // getOrElse calls below to compile.
            val coursesResult = async { loadTeacherCourses(token) }
            val rankingResult = async { loadOwnTeacherRanking(token) }
            val notificationsResult = async { loadNotifications(token) }
            // Failed requests keep the values already shown
            val courses = coursesResult.await().getOrElse { _teacherState.value.courses }
            val ranking = rankingResult.await().getOrElse { _teacherState.value.ranking }
            val notifications = notificationsResult.await().getOrElse { _teacherState.value.notifications }
            // copy keeps roster, message and isLoading untouched. error is cleared even if all
            // three requests failed and the old values were kept.
            _teacherState.value = _teacherState.value.copy(
                courses = courses,
                ranking = ranking,
                notifications = notifications,
                error = null
            )
        }
    }

    /**
     * Marks one notification as read on the server. On success it mirrors the change locally
     * instead of reloading the list.
     */
    fun markTeacherNotificationRead(notificationId: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // A blank token or a failed request leaves the state unchanged and shows no error.
            if (token.isBlank()) return@launch
            apiClient.markNotificationRead(token, notificationId).onSuccess {
                // Every item whose id matches gets readAt set to the current instant as an
                // ISO-8601 UTC string from Instant.toString. All other items are kept as they are.
                _teacherState.value = _teacherState.value.copy(
                    notifications = _teacherState.value.notifications.map { item ->
                        if (item.id == notificationId) item.copy(readAt = java.time.Instant.now().toString()) else item
                    },
                )
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread with no coroutine. Closing the roster also clears
     * the message and the error, so a submit result disappears with it.
     */
    fun closeTeacherRoster() {
        _teacherState.value = _teacherState.value.copy(roster = null, message = null, error = null)
    }

    /**
     * Records a score change for one student in the roster that is open. The course and session
     * come from that roster, not from parameters.
     */
    fun submitTeacherClassroomRecord(
        studentUserId: String,
        scoreDelta: Int,
        reasonCode: String,
        note: String,
    ) {
        // The roster is read once, before launching. With no roster open the call does nothing. If
        // the roster is closed or switched while the request runs, the captured course and session
        // ids are still used for the submit and for the reload.
        val roster = _teacherState.value.roster ?: return
        viewModelScope.launch {
            // message is cleared along with error, so the success text shown afterwards always
            // belongs to this submit.
            _teacherState.value = _teacherState.value.copy(isLoading = true, error = null, message = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _teacherState.value = _teacherState.value.copy(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录",
                )
                return@launch
            }
            // scoreDelta, reasonCode and note are passed through without checks. For example, a
            // delta of 0 or an empty note reaches the API as given.
            apiClient.submitTeacherClassroomRecord(
                token = token,
                courseId = roster.courseId,
                sessionId = roster.sessionId,
                studentUserId = studentUserId,
                scoreDelta = scoreDelta,
                reasonCode = reasonCode,
                note = note,
            )
                .onSuccess { successMessage ->
                    _teacherState.value = _teacherState.value.copy(
                        isLoading = false,
                        message = successMessage,
                    )
                    // Refresh the roster so the new record shows up.
                    loadTeacherRoster(roster.courseId, roster.sessionId)
                }
                .onFailure { throwable ->
                    _teacherState.value = _teacherState.value.copy(
                        isLoading = false,
                        error = throwable.message ?: "课堂记录提交失败",
                    )
                }
        }
    }

    // Admin actions: each fetches the access token, calls the API and reloads the
    // admin workspace on success.

    // Loads the admin workspace: marks the state as loading, fetches the access token, starts the
    // dashboard requests in parallel, waits for each result and publishes the combined state.
    fun loadAdminWorkspace() {
        // The reload also runs after most admin actions. Two overlapping reloads each publish a
        // complete state, and the one that finishes last wins.
        viewModelScope.launch {
            // copy keeps the current lists and message visible during the reload. Only the loading
            // flag and the error change.
            _adminState.value = _adminState.value.copy(isLoading = true, error = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                // A blank token replaces the whole admin state. Every list and the message are
                // dropped, leaving only the error.
                _adminState.value = AdminWorkspaceUiState(error = "登录状态已失效，请重新登录")
                return@launch
            }
            // This snapshot is taken after the token check. It supplies the summary fallback and
            // the message carried into the new state.
            val current = _adminState.value
            // The requests run in viewModelScope, not as children of this coroutine.
            val summaryDeferred = viewModelScope.async { fetchAdminDashboardSummary(token) }
            val usersDeferred = viewModelScope.async { fetchAdminUsers(token) }
            // Each loader object gets this view model and the token and is built fresh for each
            // reload. Its load result is placed straight into the new state, so it must already
            // have the list type the state expects.
            val catalogDeferred = viewModelScope.async { CatalogLoader(this@OperationsViewModel, token).load() }
            val evaluationPeriodsDeferred = viewModelScope.async { EvaluationPeriodsLoader(this@OperationsViewModel, token).load() }
            val rankSeasonsDeferred = viewModelScope.async { RankSeasonsLoader(this@OperationsViewModel, token).load() }
            val pendingDeferred = viewModelScope.async { PendingUsersLoader(this@OperationsViewModel, token).load() }
            val reportsDeferred = viewModelScope.async { fetchAdminForumReports(token) }
            val announcementsDeferred = viewModelScope.async { AnnouncementsLoader(this@OperationsViewModel, token).load() }
            val auditLogsDeferred = viewModelScope.async { AuditLogsLoader(this@OperationsViewModel, token).load() }
            val rarePetsDeferred = viewModelScope.async { RarePetsLoader(this@OperationsViewModel, token).load() }
            // The temporary admin workspace result is nullable. Candidates, grants and logs each
            // fall back to an empty list through orEmpty, not to the values shown before.
            val temporaryAdminsDeferred = viewModelScope.async { fetchAdminTemporaryAdminWorkspace(token) }
            val counselorsDeferred = viewModelScope.async { CounselorsLoader(this@OperationsViewModel, token).load() }
            val staffClassDeferred = viewModelScope.async { fetchAdminStaffClassWorkspace(token) }
            // The results are awaited in a fixed order. The requests already run in parallel, so
            // this order only decides when each value is read, not how long the reload takes.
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
            // This builds a new state, not a copy. Any field not passed, such as isLoading, error
            // and petGrantTargets, takes its constructor default. Only summary falls back to the
            // old value when the fetch returns null. For example, a null temporary admin result
            // empties all three temporary admin lists.
            _adminState.value = AdminWorkspaceUiState(
                summary = summary ?: current.summary,
                users = users,
                catalog = catalog,
                evaluationPeriods = evaluationPeriods,
                rankSeasons = rankSeasons,
                pendingUsers = pending,
                forumReports = reports,
                announcements = announcements,
                auditLogs = auditLogs,
                rarePetSpecies = rarePets,
                temporaryAdminCandidates = temporaryAdmins?.candidates.orEmpty(),
                temporaryAdminGrants = temporaryAdmins?.grants.orEmpty(),
                temporaryAdminLogs = temporaryAdmins?.logs.orEmpty(),
                counselors = counselors,
                staffClassAssignments = staffClass?.assignments.orEmpty(),
                staffClassCandidates = staffClass?.candidates.orEmpty(),
                assignableClasses = staffClass?.classes.orEmpty(),
                // The message of the action that asked for this reload stays visible.
                message = current.message
            )
        }
    }

    /**
     * Grants a staff member access to the given classes. assignmentType defaults to TEACHER. On
     * success the server's text becomes the message and a reload follows.
     */
    fun assignStaffClasses(
        staffUserId: String,
        classIds: List<String>,
        assignmentType: String = "TEACHER",
    ) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // The token is checked before isLoading is set, so a blank token writes only the
            // error. The loading flag and any earlier message keep their values.
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            // On success isLoading is set to false and then set back to true by the reload. The
            // message survives because loadAdminWorkspace carries current.message into the new
            // state.
            apiClient.assignStaffClasses(token, staffUserId, classIds, assignmentType)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(isLoading = false, message = message)
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "班级授权失败",
                    )
                }
        }
    }

    /**
     * Revokes class access for a staff member. classIds, assignmentType and revokeAll are passed
     * to the API together, and the API decides how revokeAll and the list combine.
     */
    fun revokeStaffClasses(
        staffUserId: String,
        classIds: List<String>,
        assignmentType: String = "TEACHER",
        revokeAll: Boolean = false,
    ) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            apiClient.revokeStaffClasses(token, staffUserId, classIds, assignmentType, revokeAll)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(isLoading = false, message = message)
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "班级授权撤销失败",
                    )
                }
        }
    }

    /**
     * Sets a counselor's scope by type and id. On success it shows a fixed local text instead of
     * anything returned by the API, then reloads.
     */
    fun assignCounselor(counselorId: String, scopeType: String, scopeId: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            apiClient.assignCounselor(
                token = token,
                counselorId = counselorId,
                scopeType = scopeType,
                scopeId = scopeId,
            ).onSuccess {
                // Loading flag is left as is; the workspace reload takes over from here.
                _adminState.value = _adminState.value.copy(
                    message = "辅导员管理范围已更新",
                )
                // isLoading is still true here, set above and never cleared on success. It stays
                // true until the reload replaces the whole state.
                loadAdminWorkspace()
            }.onFailure { error ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = error.message ?: "辅导员范围分配失败",
                )
            }
        }
    }

    /**
     * Enables or disables a counselor. The success text is chosen locally from enabled: true gives
     * the enabled text, and false gives the text saying the counselor is disabled and their active
     * assignments are ended.
     */
    fun setCounselorEnabled(counselorId: String, enabled: Boolean) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            apiClient.setCounselorStatus(token, counselorId, enabled)
                .onSuccess {
                    _adminState.value = _adminState.value.copy(
                        message = if (enabled) "辅导员已启用" else "辅导员已停用并结束有效分配",
                    )
                    // As in assignCounselor, isLoading is not cleared before the reload, so the
                    // spinner stays up through it.
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "辅导员状态更新失败",
                    )
                }
        }
    }

    /**
     * Sends desiredClassIds to the staff class sync endpoint with staffType fixed to COUNSELOR.
     * The text the server returns becomes the message.
     */
    fun syncCounselorClasses(staffUserId: String, desiredClassIds: List<String>) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    error = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            _adminState.value = _adminState.value.copy(
                isLoading = true,
                error = null,
                message = null
            )
            // This uses named arguments, so the list is passed as classIds even though the
            // parameter here is called desiredClassIds.
            apiClient.syncStaffClasses(
                token = token,
                staffUserId = staffUserId,
                classIds = desiredClassIds,
                staffType = "COUNSELOR"
            )
                .onSuccess { result ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        message = result
                    )
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "辅导员授权保存失败"
                    )
                }
        }
    }

    // Reloads the admin lists in parallel; a failed request keeps the list already shown.
    fun refreshAdminRealtime() {
        // Quiet reload of eight admin data sets: pending users, reports, announcements, audit
        // logs, rare pets, evaluation periods, rank seasons and the staff class workspace. Users,
        // summary, catalog, counselors and temporary admins are not touched. With a blank token
        // nothing is written.
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                return@launch
            }
            // getOrThrow turns a failed Result into an exception, and runCatching turns it back
            // into a failed Result. It also catches anything the fetch itself throws, so every
            // await below yields a Result.
            val pendingDeferred = async { runCatching { fetchAdminPendingUsers(token).getOrThrow() } }
            val reportsDeferred = async { runCatching { fetchAdminReports(token).getOrThrow() } }
            val announcementsDeferred = async { runCatching { fetchAdminAnnouncements(token).getOrThrow() } }
            val auditLogsDeferred = async { runCatching { fetchAdminAuditLogs(token).getOrThrow() } }
            val rarePetsDeferred = async { runCatching { fetchAdminRarePets(token).getOrThrow() } }
            val evaluationPeriodsDeferred = async { runCatching { fetchAdminEvaluationPeriods(token).getOrThrow() } }
            val rankSeasonsDeferred = async { runCatching { fetchAdminRankSeasons(token).getOrThrow() } }
            val staffClassWorkspaceDeferred = async { runCatching { fetchStaffClassWorkspace(token).getOrThrow() } }

            // Each fallback reads the admin state at the moment its await returns. A list written
            // meanwhile by another action is the one kept on failure.
            val pendingUsers = pendingDeferred.await().getOrElse { _adminState.value.pendingUsers }
            val forumReports = reportsDeferred.await().getOrElse { _adminState.value.forumReports }
            val announcements = announcementsDeferred.await().getOrElse { _adminState.value.announcements }
            val auditLogs = auditLogsDeferred.await().getOrElse { _adminState.value.auditLogs }
            val rarePets = rarePetsDeferred.await().getOrElse { _adminState.value.rarePetSpecies }
            val evaluationPeriods = evaluationPeriodsDeferred.await().getOrElse { _adminState.value.evaluationPeriods }
            val rankSeasons = rankSeasonsDeferred.await().getOrElse { _adminState.value.rankSeasons }
            // The staff class workspace is nullable after getOrNull. Its three lists fall back one
            // by one to the values already shown, unlike in loadAdminWorkspace where they become
            // empty.
            val staffWorkspace = staffClassWorkspaceDeferred.await().getOrNull()

            // This clears the error even when every request failed. isLoading is left as it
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
                error = null
            )
        }
    }

    /**
     * Replaces the users list with the search results. The query is trimmed before sending, and
     * role defaults to an empty string that is passed as is.
     */
    fun searchAdminUsers(query: String, role: String = "") {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(
                isLoading = true,
                error = null,
                message = null,
            )
            // The message reports the result count. For example, three matches give the
            // found-count text with 3, and zero matches give the no-match text. users is replaced
            // even when the result is empty.
            apiClient.listAdminUsers(token, query = query.trim(), role = role).fold(
                onSuccess = { users ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        users = users,
                        message = if (users.isEmpty()) "未找到匹配的成员" else "找到 ${users.size} 位成员",
                    )
                },
                onFailure = { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "成员搜索失败",
                    )
                },
            )
        }
    }

    /**
     * Approves or rejects a user through the review endpoint. Here isLoading is set before the
     * token check, so the blank-token branch must clear it again.
     */
    fun reviewUser(userId: String, action: String, reason: String = "") {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录",
                )
                return@launch
            }
            // On success the API result is ignored and a fixed local text is shown. isLoading
            // stays true until the reload finishes.
            apiClient.reviewAdminUser(token, userId, action, reason).fold(
                onSuccess = {
                    // Loading flag is left as is; the workspace reload below takes it over.
                    _adminState.value = _adminState.value.copy(
                        message = "审核操作已完成",
                    )
                    loadAdminWorkspace()
                },
                onFailure = { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "审核操作失败",
                    )
                },
            )
        }
    }

    /**
     * Searches candidates for a temporary admin grant. It updates candidates and grants but not
     * the grant logs. It sets no loading flag and triggers no reload.
     */
    fun searchTemporaryAdminCandidates(query: String) {
        viewModelScope.launch {
            // ifBlank is inline, so return@launch inside its lambda ends the whole coroutine. A
            // blank token therefore does nothing and shows no error.
            val token = authRepository.getAccessToken().ifBlank { return@launch }
            // The trimmed query is sent. On success any error is cleared, and the message depends
            // on whether any candidates came back.
            apiClient.getTemporaryAdminWorkspace(token, query = query.trim()).fold(
                onSuccess = { workspace ->
                    _adminState.value = _adminState.value.copy(
                        temporaryAdminCandidates = workspace.candidates,
                        temporaryAdminGrants = workspace.grants,
                        error = null,
                        message = if (workspace.candidates.isEmpty()) "未找到可授权成员" else "请选择成员",
                    )
                },
                onFailure = { error ->
                    _adminState.value = _adminState.value.copy(error = error.message ?: "成员搜索失败")
                },
            )
        }
    }

    /**
     * Creates a time-limited admin grant. On success it calls onGranted and then reloads. A blank
     * token returns silently, so onGranted is not called and no error is shown.
     */
    fun createTemporaryAdmin(
        targetUserId: String,
        grantedRole: String,
        label: String,
        durationHours: Int,
        permissionScopes: List<String>,
        onGranted: () -> Unit = {},
    ) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken().ifBlank { return@launch }
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            // The arguments are positional here, so their order must match the parameter order of
            // createTemporaryAdminGrant.
            apiClient.createTemporaryAdminGrant(
                token,
                targetUserId,
                grantedRole,
                label,
                durationHours,
                permissionScopes,
            ).fold(
                onSuccess = { notice ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        message = notice,
                    )
                    onGranted()
                    loadAdminWorkspace()
                },
                onFailure = { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "授权失败",
                    )
                },
            )
        }
    }

    /**
     * Leaves isLoading and any earlier message untouched while the request runs.
     */
    fun revokeTemporaryAdmin(grantId: String) {
        // A blank token ends the call with no state change. On success the error is cleared and
        // the server text is shown before the reload.
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) return@launch
            apiClient.revokeTemporaryAdminGrant(token, grantId).fold(
                onSuccess = { message ->
                    _adminState.value = _adminState.value.copy(message = message, error = null)
                    loadAdminWorkspace()
                },
                onFailure = {
                    _adminState.value = _adminState.value.copy(error = it.message ?: "收回失败")
                },
            )
        }
    }

    /**
     * Sends a status action for one grant. action is passed unchanged, and the server decides
     * which values it accepts.
     */
    fun changeTemporaryAdminStatus(grantId: String, action: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // Unlike most admin actions, a blank token here returns silently, without writing an
            // error.
            if (token.isBlank()) return@launch
            _adminState.value = _adminState.value.copy(isLoading = true, message = null, error = null)
            apiClient.changeTemporaryAdminGrant(token, grantId, action).fold(
                onSuccess = { message ->
                    _adminState.value = _adminState.value.copy(isLoading = false, message = message)
                    loadAdminWorkspace()
                },
                onFailure = {
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = it.message ?: "状态更新失败",
                    )
                },
            )
        }
    }

    /**
     * Deletes one temporary admin grant. It follows the same pattern as
     * changeTemporaryAdminStatus: silent return on a blank token, loading flag during the request,
     * then a reload on success.
     */
    fun deleteTemporaryAdmin(grantId: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) return@launch
            _adminState.value = _adminState.value.copy(isLoading = true, message = null, error = null)
            apiClient.deleteTemporaryAdminGrant(token, grantId).fold(
                onSuccess = { message ->
                    _adminState.value = _adminState.value.copy(isLoading = false, message = message)
                    loadAdminWorkspace()
                },
                onFailure = {
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = it.message ?: "删除失败",
                    )
                },
            )
        }
    }

    /**
     * Creates users in bulk from JSON objects. Each object is passed to the API unchanged.
     * isLoading is set before the token check.
     */
    fun createAdminUsers(users: List<JSONObject>) {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(isLoading = true, message = null, error = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(isLoading = false, error = "登录状态已失效，请重新登录")
                return@launch
            }
            // Builds the message from the batch result. For example, created 2, failed 1,
            // successful targets [a, b] and failed targets [c] give the summary line, then a
            // success line "a, b" (default ", " separator), then a failure line with "c". The
            // failure list uses a newline separator, so each failed target gets its own line. An
            // empty list adds no line at all.
            apiClient.createAdminUsers(token, users).fold(
                onSuccess = { result ->
                    val successText = result.successfulTargets.takeIf { it.isNotEmpty() }?.joinToString(prefix = "\n成功：").orEmpty()
                    val failureText = result.failedTargets.takeIf { it.isNotEmpty() }?.joinToString(prefix = "\n失败：", separator = "\n").orEmpty()
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        message = "批量结果：成功 ${result.createdCount}，失败 ${result.failedCount}$successText$failureText",
                    )
                    loadAdminWorkspace()
                },
                onFailure = {
                    _adminState.value = _adminState.value.copy(isLoading = false, error = it.message ?: "用户创建失败")
                },
            )
        }
    }

    /**
     * Creates one organization from a JSON draft. The draft is sent unchanged, and the server's
     * text becomes the message before the reload.
     */
    fun createOrganization(draft: JSONObject) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // A blank token stops the action before isLoading is set, so no request is sent and
            // the earlier message stays visible beside the new error.
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }

            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            // onSuccess and onFailure each run at most once, depending on the Result. Only the
            // success path reloads the workspace.
            apiClient.createOrganization(token, draft)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(isLoading = false, message = message)
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(isLoading = false, error = error.message ?: "组织创建失败")
                }
        }
    }

    /**
     * Renames an organization. type and id together identify it, and all three values are sent
     * without checks.
     */
    fun updateOrganizationName(type: String, id: String, name: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }

            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            // As in createOrganization, the server's text replaces the message, which
            // loadAdminWorkspace then carries across the reload.
            apiClient.updateOrganization(token, type, id, name)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(isLoading = false, message = message)
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(isLoading = false, error = error.message ?: "组织名称更新失败")
                }
        }
    }

    /**
     * Sends a delete request for one organization, identified by type and id. Success shows the
     * server's text and reloads the workspace.
     */
    fun deleteOrganization(type: String, id: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }

            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            // On failure isLoading is cleared and the lists stay as last loaded, since no reload
            // happens.
            apiClient.deleteOrganization(token, type, id)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(isLoading = false, message = message)
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(isLoading = false, error = error.message ?: "组织停用失败")
                }
        }
    }

    /**
     * Changes a permanent admin role. role defaults to an empty string and is passed as is, so the
     * action value decides whether the server uses it.
     */
    fun changePermanentAdminRole(userId: String, action: String, role: String = "") {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }

            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            // The token is checked before isLoading is set, as in the organization actions. A
            // blank token writes only the error.
            apiClient.updateAdminUserRole(token, userId, action, role)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(isLoading = false, message = message)
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(isLoading = false, error = error.message ?: "管理员权限调整失败")
                }
        }
    }

    /**
     * Imports several organizations at once from JSON objects. Each object is sent unchanged.
     */
    fun importOrganizations(
        organizations: List<JSONObject>,
    ) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // A blank token stops the operation before any request is made. Only error is
            // set here, so isLoading and any earlier message stay as they were.
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            // The success value is used as a count in the message. For example, 5 gives the
            // imported text with 5.
            apiClient.importOrganizations(token, organizations)
                .onSuccess { importedCount ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        message = "已批量导入 $importedCount 个组织",
                    )
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "组织批量导入失败",
                    )
                }
        }
    }

    /**
     * Creates an evaluation period. periodKey, startsAt and deadlineAt are strings passed without
     * parsing. Any format or order check, such as the deadline coming after the start, happens
     * outside this class.
     */
    fun createEvaluationPeriod(
        periodKey: String,
        startsAt: String,
        deadlineAt: String,
    ) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            // On success the server text replaces the message and the workspace reloads. On
            // failure the fallback text names the evaluation-period create step.
            apiClient.createAdminEvaluationPeriod(token, periodKey, startsAt, deadlineAt)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        message = message,
                    )
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "评教周期创建失败",
                    )
                }
        }
    }

    /**
     * Moves an evaluation period through a state change named by action. reason defaults to an
     * empty string and is always sent.
     */
    fun transitionEvaluationPeriod(
        periodId: String,
        action: String,
        reason: String = "",
    ) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            // The reload after success also brings in the updated period list. This view model
            // never changes that list locally.
            apiClient.transitionAdminEvaluationPeriod(token, periodId, action, reason)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        message = message,
                    )
                    loadAdminWorkspace()
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "评教周期操作失败",
                    )
                }
        }
    }

    /**
     * Creates a rank season with five phase start and end timestamps passed as strings. No checks
     * on format or order are made here.
     */
    fun createRankSeason(
        name: String,
        semesterCode: String,
        placementStartsAt: String,
        activeStartsAt: String,
        lockingStartsAt: String,
        settlementStartsAt: String,
        publicReviewEndsAt: String,
    ) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            // Named arguments keep the five timestamp strings in their matching parameters, which
            // matters because they share one type.
            apiClient.createAdminRankSeason(
                token = token,
                name = name,
                semesterCode = semesterCode,
                placementStartsAt = placementStartsAt,
                activeStartsAt = activeStartsAt,
                lockingStartsAt = lockingStartsAt,
                settlementStartsAt = settlementStartsAt,
                publicReviewEndsAt = publicReviewEndsAt,
            ).onSuccess { message ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    message = message,
                )
                loadAdminWorkspace()
            }.onFailure { error ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = error.message ?: "赛季创建失败",
                )
            }
        }
    }

    /**
     * Changes a rank season's phase. confirmation defaults to an empty string and is sent along
     * with action and reason.
     */
    fun transitionRankSeason(
        seasonId: String,
        action: String,
        reason: String,
        confirmation: String = ""
    ) {
        viewModelScope.launch {
            // This method checks the token before setting isLoading, so a blank token writes only
            // the error, and isLoading and any earlier message keep their values.
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    error = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            _adminState.value = _adminState.value.copy(
                isLoading = true,
                error = null,
                message = null
            )
            // All five values go to the API positionally, in the order seasonId, action, reason,
            // confirmation after the token.
            apiClient.transitionAdminRankSeason(token, seasonId, action, reason, confirmation)
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        message = message
                    )
                    loadAdminWorkspace()
                }
                .onFailure { throwable ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = throwable.message ?: "赛季操作失败"
                    )
                }
        }
    }

    /**
     * Resolves a forum report with a status and an optional note. The note is sent as actionNote.
     */
    fun handleForumReport(reportId: String, status: String, note: String = "") {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(
                isLoading = true,
                error = null,
                message = null
            )

            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录"
                )
                return@launch
            }

            // The API takes authToken and actionNote as parameter names, so the named arguments
            // map token and note onto them.
            apiClient.handleAdminForumReport(
                authToken = token,
                reportId = reportId,
                status = status,
                actionNote = note
            ).onSuccess {
                // On success the server result is ignored and a fixed local text is shown.
                // isLoading is left true for the reload to reset.
                _adminState.value = _adminState.value.copy(
                    message = "举报处理已完成"
                )
                loadAdminWorkspace()
            }.onFailure { throwable ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = throwable.message ?: "举报处理失败"
                )
            }
        }
    }

    /**
     * Applies a moderation action to a forum post. The action parameter is sent as the API's
     * status field.
     */
    fun moderateForumPost(postId: String, action: String, reason: String = "") {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(
                isLoading = true,
                error = null,
                message = null
            )

            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录"
                )
                return@launch
            }

            // reason defaults to an empty string and is always sent, even for actions that might
            // not need one.
            apiClient.moderateAdminForumPost(
                authToken = token,
                postId = postId,
                status = action,
                reason = reason
            ).onSuccess {
                _adminState.value = _adminState.value.copy(
                    message = "帖子管理操作已完成"
                )
                loadAdminWorkspace()
            }.onFailure { throwable ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = throwable.message ?: "帖子管理失败"
                )
            }
        }
    }

    /**
     * Same flow as moderateForumPost, but for a single comment, with its own fixed success text
     * and fallback error text.
     */
    fun moderateForumComment(commentId: String, action: String, reason: String = "") {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(
                isLoading = true,
                error = null,
                message = null
            )

            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录"
                )
                return@launch
            }

            // action is passed as status, as for posts. A successful call reloads the workspace,
            // which refreshes the report and moderation lists.
            apiClient.moderateAdminForumComment(
                authToken = token,
                commentId = commentId,
                status = action,
                reason = reason
            ).onSuccess {
                _adminState.value = _adminState.value.copy(
                    message = "评论管理操作已完成"
                )
                loadAdminWorkspace()
            }.onFailure { throwable ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = throwable.message ?: "评论管理失败"
                )
            }
        }
    }

    /**
     * Looks up the author behind an anonymous report. The result is shown only in the message and
     * is not stored in any state field. There is no reload, so the lists stay as they were.
     */
    fun revealAnonymousAuthor(reportId: String) {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(isLoading = true, message = null, error = null)
            val accessToken = authRepository.getAccessToken()
            if (accessToken.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            // The message joins the payload's displayName and role with a dot separator. It also
            // carries a note that the lookup has been written to the audit log.
            apiClient.revealAdminAnonymousAuthor(accessToken, reportId)
                .onSuccess { payload ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        message = "匿名作者：${payload.displayName} · ${payload.role}（已写入审计）"
                    )
                }
                .onFailure { throwable ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = throwable.message ?: "匿名作者追溯失败"
                    )
                }
        }
    }

    /**
     * Publishes a notification. The defaults target all students at normal priority for 24 hours,
     * with preset background and accent colors.
     */
    fun publishNotification(
        title: String,
        content: String,
        notificationType: String,
        audience: String,
        highlightText: String = "",
        backgroundColor: String = "#FFFFFF",
        accentColor: String = "#111111",
        imageUrls: List<String> = emptyList(),
        durationHours: Int = 24,
        targetType: String = "ALL_STUDENTS",
        targetValues: List<String> = emptyList(),
        priority: String = "NORMAL",
        pinned: Boolean = false,
        forceRead: Boolean = false,
        onPublished: () -> Unit = {}
    ) {
        viewModelScope.launch {
            // isLoading and the cleared message are set before the token is read, so a blank token
            // must set isLoading back to false.
            _adminState.value = _adminState.value.copy(isLoading = true, message = null, error = null)
            val accessToken = authRepository.getAccessToken()
            if (accessToken.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            // Only title, content and highlightText are trimmed. Colors, image URLs, target values
            // and the numeric fields are sent as given, with no checks here.
            apiClient.publishAdminNotification(
                token = accessToken,
                title = title.trim(),
                content = content.trim(),
                notificationType = notificationType,
                audience = audience,
                highlightText = highlightText.trim(),
                backgroundColor = backgroundColor,
                accentColor = accentColor,
                imageUrls = imageUrls,
                durationHours = durationHours,
                targetType = targetType,
                targetValues = targetValues,
                priority = priority,
                pinned = pinned,
                forceRead = forceRead
            )
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        message = message
                    )
                    // onPublished runs only on success, after the message is set and before the
                    // reload starts. A caller can therefore close its form while the reload runs.
                    onPublished()
                    loadAdminWorkspace()
                }
                .onFailure { throwable ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = throwable.message ?: "公告发布失败"
                    )
                }
        }
    }

    /**
     * Sends an action on one announcement. durationHours defaults to 24 and is sent with every
     * action.
     */
    fun updateAnnouncement(
        announcementId: String,
        action: String,
        durationHours: Int = 24
    ) {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(isLoading = true, message = null, error = null)
            val accessToken = authRepository.getAccessToken()
            if (accessToken.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            // A successful call reloads the workspace, so the announcement list comes from the
            // server, not from a local edit.
            apiClient.updateAdminAnnouncement(
                token = accessToken,
                announcementId = announcementId,
                action = action,
                durationHours = durationHours
            )
                .onSuccess { message ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        message = message
                    )
                    loadAdminWorkspace()
                }
                .onFailure { throwable ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = throwable.message ?: "公告操作失败"
                    )
                }
        }
    }

    /**
     * Public entry point for the pet-grant member search. It launches a coroutine around the
     * suspend helper below.
     */
    fun searchPetGrantTargets(query: String) {
        viewModelScope.launch {
            // The suspend helper writes the state itself, so this launch needs no result handling.
            petGrantTargetSearch(query)
        }
    }

    // Looks up the members a pet grant can be sent to.
    private suspend fun petGrantTargetSearch(query: String) {
        // The check uses the trimmed query. For example, " a " trims to "a", which has length 1,
        // so only a hint message is set, no request is sent, and any earlier error stays.
        val normalized = query.trim()
        if (normalized.length < 2) {
            _adminState.value = _adminState.value.copy(
                message = "请输入至少2个字符搜索成员"
            )
            return
        }

        // The length check comes before the token check, so a short query never reads the token.
        val token = authRepository.getAccessToken()
        if (token.isBlank()) {
            _adminState.value = _adminState.value.copy(
                error = "登录状态已失效，请重新登录"
            )
            return
        }

        // On success the members replace petGrantTargets and any error is cleared. This path never
        // touches isLoading.
        apiClient.searchMembers(token = token, query = normalized)
            .onSuccess { members ->
                _adminState.value = _adminState.value.copy(
                    petGrantTargets = members,
                    message = "请选择接收成员",
                    error = null
                )
            }
            .onFailure { error ->
                _adminState.value = _adminState.value.copy(
                    error = error.message ?: "成员搜索失败"
                )
            }
    }

    // Earlier version of petGrantTargetSearch: looks up the students a pet grant can be sent to,
    // by student number. searchPetGrantTargets uses the one above.
    private suspend fun petGrantStudentSearch(query: String) {
        // Here a blank token returns silently, before the query is looked at, and no message or
        // error is written.
        val accessToken = authRepository.getAccessToken()
        if (accessToken.isBlank()) return
        // A blank query clears the targets and the message without sending a request. This also
        // means "".all below is never reached with an empty string.
        if (query.isBlank()) {
            _adminState.value = _adminState.value.copy(
                petGrantTargets = emptyList(),
                message = null
            )
            return
        }
        // isLoading is set only after both early returns, so neither of them leaves the spinner
        // running.
        _adminState.value = _adminState.value.copy(
            isLoading = true,
            message = null
        )
        // The duplicate-count message appears only when the query is all ASCII digits and more
        // than one result comes back. For example, "20210001" with 3 results gives the same-number
        // text with 3, while "li" with 3 results gives null.
        apiClient.searchPetGrantTargets(accessToken, query)
            .onSuccess { results ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    petGrantTargets = results,
                    message = if (query.all { character -> character in '0'..'9' } && results.size > 1) {
                        "相同学号共${results.size}人"
                    } else {
                        null
                    }
                )
            }
            .onFailure {
                // Failure text is written to message, not error, and error is left as it was.
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    message = it.message ?: "搜索狐狸失败"
                )
            }
    }

    /**
     * Grants a rare pet species to one user. The server's text becomes the message. There is no
     * workspace reload, so the rare pet data shown stays as last loaded.
     */
    fun grantRarePet(userId: String, speciesId: String) {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            // userId and speciesId are named arguments. No action is given, so the API's default
            // action for this call applies.
            apiClient.grantRarePet(token, userId = userId, speciesId = speciesId)
                .onSuccess { notice ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        message = notice
                    )
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "稀有宠物发放失败"
                    )
                }
        }
    }

    fun revokeRarePet(userId: String, speciesId: String) {
        viewModelScope.launch {
            // Same state flow as grantRarePet: loading is set first, then cleared on the
            // blank-token path, on success and on failure.
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            // Revoking goes through the grant endpoint with the "REVOKE" action.
            apiClient.grantRarePet(token, userId = userId, speciesId = speciesId, action = "REVOKE")
                .onSuccess { notice ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        message = notice
                    )
                }
                .onFailure { error ->
                    _adminState.value = _adminState.value.copy(
                        isLoading = false,
                        error = error.message ?: "稀有宠物收回失败"
                    )
                }
        }
    }

    /**
     * Adjusts a user's wallet balance. action and amount are passed through, so zero or negative
     * amounts are not checked here. reason is trimmed before sending.
     */
    fun adjustWallet(userId: String, action: String, amount: Int, reason: String) {
        viewModelScope.launch {
            _adminState.value = _adminState.value.copy(isLoading = true, error = null, message = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            // On success only the message changes and no reload follows. Any wallet data on screen
            // stays as it was until the next full load.
            apiClient.adjustAdminWallet(
                token,
                userId = userId,
                action = action,
                amount = amount,
                reason = reason.trim()
            ).onSuccess { notice ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    message = notice
                )
            }.onFailure { error ->
                _adminState.value = _adminState.value.copy(
                    isLoading = false,
                    error = error.message ?: "长理币调整失败"
                )
            }
        }
    }
}
