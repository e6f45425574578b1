/*
 * Drives the student home screen through one StateFlow. loadData reads the local DAO rows first,
 * then each remote section through apiClient, and publishes them all at once. The smaller actions
 * each read the access token, call one endpoint and copy only the fields they change into the
 * state. A remote section falls back to an empty list or a placeholder object when the token is
 * blank or its call fails, so a partial load still renders. completeDailyTask, submitEvaluation
 * and updatePetNickname end by calling loadData, which carries the message fields over from the
 * current state. Each action that checks a busy flag ignores a new call while that flag is set.
 */
package com.ralvero.app.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.local.dao.CourseDao
import com.ralvero.app.data.local.dao.CourseEnrollmentDao
import com.ralvero.app.data.local.dao.ForumPostDao
import com.ralvero.app.data.local.dao.GrowthDataDao
import com.ralvero.app.data.local.dao.MessageDao
import com.ralvero.app.data.local.dao.NoticeDao
import com.ralvero.app.data.local.dao.PetDao
import com.ralvero.app.data.local.dao.UserDao
import com.ralvero.app.data.local.dao.WalletDao
import com.ralvero.app.data.local.entity.PetEntity
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.remote.RemoteAppearanceRanking
import com.ralvero.app.data.remote.RemoteCompetitionExperience
import com.ralvero.app.data.remote.RemoteEvaluationTemplate
import com.ralvero.app.data.remote.RemotePositionExperience
import com.ralvero.app.data.remote.RemoteRankSeasonLeaderboard
import com.ralvero.app.data.remote.RemoteRankSeasonSnapshot
import com.ralvero.app.data.remote.RemoteStudentExtendedProfile
import com.ralvero.app.data.remote.RemoteStudentRankingSnapshot
import com.ralvero.app.data.remote.completeDailyTask
import com.ralvero.app.data.remote.deleteCompetitionExperience
import com.ralvero.app.data.remote.deletePositionExperience
import com.ralvero.app.data.remote.getActivePet
import com.ralvero.app.data.remote.getAppearanceRanking
import com.ralvero.app.data.remote.getCurrentUser
import com.ralvero.app.data.remote.getEvaluationTemplate
import com.ralvero.app.data.remote.getMemberProfile
import com.ralvero.app.data.remote.getMyRankSeason
import com.ralvero.app.data.remote.getRankSeasonLeaderboard
import com.ralvero.app.data.remote.getStudentExtendedProfile
import com.ralvero.app.data.remote.getStudentRanking
import com.ralvero.app.data.remote.getWallet
import com.ralvero.app.data.remote.interactWithPet
import com.ralvero.app.data.remote.listCompetitionExperiences
import com.ralvero.app.data.remote.listDailyTasks
import com.ralvero.app.data.remote.listNotifications
import com.ralvero.app.data.remote.listPetAvatars
import com.ralvero.app.data.remote.listPositionExperiences
import com.ralvero.app.data.remote.listStudentClassroomRecords
import com.ralvero.app.data.remote.listStudentCourses
import com.ralvero.app.data.remote.listStudentEvaluations
import com.ralvero.app.data.remote.listTeacherRankingsForStudent
import com.ralvero.app.data.remote.markNotificationRead
import com.ralvero.app.data.remote.saveCompetitionExperience
import com.ralvero.app.data.remote.savePositionExperience
import com.ralvero.app.data.remote.saveStudentExtendedProfile
import com.ralvero.app.data.remote.searchMembers
import com.ralvero.app.data.remote.selectPetAvatar
import com.ralvero.app.data.remote.setAppearanceParticipation
import com.ralvero.app.data.remote.submitStudentEvaluation
import com.ralvero.app.data.remote.voteAppearance
import com.ralvero.app.data.repository.AuthRepository
import com.ralvero.app.realtime.RealtimeEventClient
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * This holds the student home screen state, built from the local DAOs and the remote API.
 * Each action runs as a coroutine in viewModelScope and reports its outcome by replacing _state
 * with an updated copy.
 * The constructor only stores the injected dependencies.
 */
@HiltViewModel
class StudentViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val apiClient: QcmApiClient,
    private val userDao: UserDao,
    private val petDao: PetDao,
    private val growthDataDao: GrowthDataDao,
    private val walletDao: WalletDao,
    private val noticeDao: NoticeDao,
    private val forumPostDao: ForumPostDao,
    private val messageDao: MessageDao,
    private val courseDao: CourseDao,
    private val courseEnrollmentDao: CourseEnrollmentDao,
    realtime: RealtimeEventClient
) : ViewModel() {

    /**
     * Only this class writes the state, always by assigning a new value, usually a copy of the
     * current one. The UI reads it through the read-only state below.
     */
    private val _state = MutableStateFlow(StudentUiState())
    /**
     * asStateFlow gives collectors a read-only view of _state. They receive every new value
     * assigned to it but cannot cast it back and mutate it.
     */
    val state: StateFlow<StudentUiState> = _state.asStateFlow()

    /**
     * The collector starts when the ViewModel is built, before any loadData call. It runs as long
     * as viewModelScope does, so matching events can refresh the realtime fields even while a full
     * load is in progress.
     */
    init {
        viewModelScope.launch {
            // Events that leave the student a notification (or may change the pet, wallet and
            // avatars) refresh the realtime part of the screen while it is shown.
            realtime.events.collect { event ->
                if (event.eventType.startsWith("notification.") || event.eventType.startsWith("announcement.") ||
                    event.eventType.startsWith("leave.") || event.eventType == "sync.resync_required"
                ) {
                    // refreshRealtime launches its own coroutine and returns at once, so collect
                    // moves straight to the next event. Three matching events in a row start three
                    // separate refreshes.
                    refreshRealtime()
                }
            }
        }
    }

    /**
     * Sets isLoading and clears error, reads the access token once, and then awaits every DAO and
     * API call one after another in a single coroutine. The result is published as one fresh
     * StudentUiState. Any exception thrown on the way skips that publish and lands in the catch
     * below.
     */
    fun loadData(userId: Long) {
        viewModelScope.launch {
            // The spinner flag is set and the old error is cleared before the first read. A retry
            // therefore never shows the previous failure while it runs.
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val user = userDao.findById(userId)
                val pet = petDao.getByUserId(userId)
                val growth = growthDataDao.getByUserId(userId)
                val wallet = walletDao.getByUserId(userId)
                // When the user row is missing, the notices and forum posts are still queried,
                // using a fixed fallback school id.
                val schoolId = user?.schoolId ?: 1L
                val notices = noticeDao.getBySchool(schoolId)
                val hotPosts = forumPostDao.getBySchool(schoolId)
                val messages = messageDao.getByUser(userId)
                val unreadCount = messageDao.getUnreadCount(userId)
                // The token is read once and reused for every remote call below. A blank token
                // makes each call be skipped in favour of its empty value, so there is no
                // half-authenticated load.
                val accessToken = authRepository.getAccessToken()
                // Only whether a token exists is logged, never the token itself.
                Log.i("StudentViewModel", "Loading student data; hasToken=${accessToken.isNotBlank()}")
                val courseEnrollments = courseEnrollmentDao.getByStudent(userId)
                val enrolledCourseIds = courseEnrollments.map { it.courseId }
                // Keeps only courses whose id appears among the student's enrollments. For
                // example, enrollments for course ids 3 and 7 keep just those two rows from
                // getAll, in getAll's order.
                val enrolledCourses = courseDao.getAll().filter { it.id in enrolledCourseIds }
                // Remote data is only requested with a token; failed calls fall back to empty values.
                val publicNotices = if (accessToken.isBlank()) emptyList()
                    else apiClient.listNotifications(accessToken).getOrDefault(emptyList())
                // A failed call or a blank token both leave remoteUser null. The screen cannot
                // tell these two cases apart from this field.
                val currentUser = if (accessToken.isBlank()) null else apiClient.getCurrentUser(accessToken).getOrNull()
                val courses = if (accessToken.isBlank()) emptyList() else apiClient.listStudentCourses(accessToken).getOrDefault(emptyList())
                val dailyTasks = if (accessToken.isBlank()) emptyList() else apiClient.listDailyTasks(accessToken).getOrDefault(emptyList())
                // The Result is kept, not unwrapped, so its failure and its success can each be
                // logged before getOrNull turns it into a plain value.
                val companionResult = if (accessToken.isBlank()) null else apiClient.getActivePet(accessToken)
                companionResult?.exceptionOrNull()?.let {
                    Log.w("StudentViewModel", "Unable to load companion", it)
                }
                companionResult?.onSuccess {
                    Log.i("StudentViewModel", "Loaded companion species=${it.speciesCode}")
                }
                val companion = companionResult?.getOrNull()
                // The nickname lives in the local pet row, which the first load fills from the companion.
                val localPet = pet ?: companion?.let { petDao.insert(PetEntity(userId = userId, nickname = it.name)); petDao.getByUserId(userId) }
                val remoteWallet = if (accessToken.isBlank()) null else apiClient.getWallet(accessToken).getOrNull()
                val petAvatars = if (accessToken.isBlank()) emptyList() else apiClient.listPetAvatars(accessToken).getOrDefault(emptyList())
                val attendanceRecords = if (accessToken.isBlank()) emptyList() else apiClient.listStudentClassroomRecords(accessToken).getOrDefault(emptyList())
                val evaluationRecords = if (accessToken.isBlank()) emptyList() else apiClient.listStudentEvaluations(accessToken).getOrDefault(emptyList())
                val evaluationTemplate = if (accessToken.isBlank()) RemoteEvaluationTemplate()
                    else apiClient.getEvaluationTemplate(accessToken).getOrDefault(RemoteEvaluationTemplate())
                // The two fallbacks carry different reason texts. The UI can then show whether the
                // login state was missing or the request failed, for example when the token is
                // blank.
                val studentRanking = if (accessToken.isBlank()) RemoteStudentRankingSnapshot(reason = "登录状态已失效")
                    else apiClient.getStudentRanking(accessToken).getOrDefault(RemoteStudentRankingSnapshot(reason = "排行榜加载失败"))
                val studentSeasonRank = if (accessToken.isBlank()) RemoteRankSeasonSnapshot(reason = "登录状态已失效")
                    else apiClient.getMyRankSeason(accessToken).getOrDefault(RemoteRankSeasonSnapshot(reason = "段位赛季加载失败"))
                // The leaderboard is only fetched when a token exists and the season snapshot says
                // it is available. Otherwise the season's own reason is copied into an empty
                // leaderboard, so both sections explain the same cause. A null current season
                // passes a null seasonId to the request.
                val rankSeasonLeaderboard = if (accessToken.isBlank() || !studentSeasonRank.available) RemoteRankSeasonLeaderboard(reason = studentSeasonRank.reason)
                    else apiClient.getRankSeasonLeaderboard(accessToken, studentSeasonRank.current?.seasonId).getOrDefault(RemoteRankSeasonLeaderboard(reason = "段位排行榜加载失败"))
                // remoteRankings mirrors the entries of the ranking snapshot. loadStudentRanking
                // keeps the same pairing when it swaps the snapshot.
                val evaluationRankings = studentRanking.entries
                val teacherRankings = if (accessToken.isBlank()) emptyList() else apiClient.listTeacherRankingsForStudent(accessToken).getOrDefault(emptyList())
                val appearanceRanking = if (accessToken.isBlank()) RemoteAppearanceRanking()
                    else apiClient.getAppearanceRanking(accessToken).getOrDefault(RemoteAppearanceRanking())
                val studentExtendedProfile = if (accessToken.isBlank()) RemoteStudentExtendedProfile() else apiClient.getStudentExtendedProfile(accessToken).getOrDefault(RemoteStudentExtendedProfile())
                val positionExperiences = if (accessToken.isBlank()) emptyList() else apiClient.listPositionExperiences(accessToken).getOrDefault(emptyList())
                val competitionExperiences = if (accessToken.isBlank()) emptyList() else apiClient.listCompetitionExperiences(accessToken).getOrDefault(emptyList())
                // A full constructor call rather than copy. Any field not named here, such as
                // memberSearchResults, selectedMemberProfile, memberSearchMessage and the
                // appearance and evaluation busy flags, resets to StudentUiState's defaults. The
                // message fields are copied from the value current at this moment, so a message
                // set during the load is kept.
                _state.value = StudentUiState(
                    user = user,
                    pet = localPet,
                    growthData = growth,
                    wallet = wallet,
                    notices = notices,
                    forumPosts = hotPosts.take(3),
                    messages = messages,
                    unreadMessageCount = unreadCount,
                    courses = enrolledCourses,
                    remoteClassroomRecords = attendanceRecords,
                    remoteEvaluations = evaluationRecords,
                    evaluationTemplate = evaluationTemplate,
                    remoteRankings = evaluationRankings,
                    studentRanking = studentRanking,
                    rankSeason = studentSeasonRank,
                    rankSeasonLeaderboard = rankSeasonLeaderboard,
                    rankingBusy = false,
                    rankingMessage = _state.value.rankingMessage,
                    remoteTeacherRankings = teacherRankings,
                    appearanceRanking = appearanceRanking,
                    appearanceMessage = _state.value.appearanceMessage,
                    remoteNotifications = publicNotices,
                    remoteUser = currentUser,
                    remoteCourses = courses,
                    dailyTasks = dailyTasks,
                    remotePet = companion,
                    remoteWallet = remoteWallet,
                    petAvatars = petAvatars,
                    extendedProfile = studentExtendedProfile,
                    positions = positionExperiences,
                    competitions = competitionExperiences,
                    profileMessage = _state.value.profileMessage,
                    evaluationMessage = _state.value.evaluationMessage,
                    petInteractionBusy = false,
                    petInteractionMessage = _state.value.petInteractionMessage,
                    taskMessage = _state.value.taskMessage,
                    isLoading = false
                )
            } catch (e: Exception) {
                // Only isLoading and error change. Data from an earlier successful load stays
                // visible, and error may be null if the exception has no message.
                _state.value = _state.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    /**
     * A blank token only sets a message and sends no request. On success the server's text is
     * shown and a full reload follows, so the task list and anything it rewards are read fresh.
     */
    fun completeDailyTask(taskType: String, userId: Long) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(
                    taskMessage = "登录状态已失效，请重新登录"
                )
                return@launch
            }
            // Clears the previous message before the request so stale text does not
            // stay on screen during it.
            _state.value = _state.value.copy(taskMessage = null)
            // On failure no reload runs, so the task list keeps its old state alongside the error
            // text.
            apiClient.completeDailyTask(token, taskType)
                .onSuccess {
                    _state.value = _state.value.copy(taskMessage = it)
                    // loadData copies taskMessage from the current state, so the message set on
                    // the line above survives the reload.
                    loadData(userId)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        taskMessage = error.message ?: "任务完成失败"
                    )
                }
        }
    }

    /**
     * Sends the scores with the template currently held in state, which is the one loadData
     * fetched, or an empty default if none was loaded. A full reload follows only on success.
     */
    fun submitEvaluation(
        courseId: String,
        scores: Map<String, Int>,
        suggestion: String?,
        userId: Long
    ) {
        // The busy check happens before the coroutine starts, and busy is set only after the token
        // is read. A blank token therefore never leaves evaluationBusy stuck at true.
        if (_state.value.evaluationBusy) {
            return
        }
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(evaluationMessage = "登录状态已失效，请重新登录")
                return@launch
            }

            // Busy is cleared in both the success and the failure branch below, so each submission
            // that gets past the token check ends with the flag false.
            _state.value = _state.value.copy(
                evaluationBusy = true,
                evaluationMessage = null
            )

            // The template is read from state when the call is made. A loadData that finishes
            // first would change which template is sent.
            apiClient.submitStudentEvaluation(
                token,
                courseId,
                scores,
                suggestion,
                _state.value.evaluationTemplate
            ).onSuccess { message ->
                _state.value = _state.value.copy(
                    evaluationBusy = false,
                    evaluationMessage = message
                )
                // The reload rebuilds the state with evaluationMessage carried over, so the
                // success text stays on screen after the records refresh.
                loadData(userId)
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    evaluationBusy = false,
                    evaluationMessage = error.message ?: "评教提交失败"
                )
            }
        }
    }

    /**
     * Fetches the ranking for the given scope and metric and replaces both the snapshot and its
     * entry list. Unlike loadData, a failure keeps the previous snapshot and only sets
     * rankingMessage.
     */
    fun loadStudentRanking(scope: String, metric: String) {
        // A second request is ignored while one is running, so two responses cannot land out of
        // order.
        if (_state.value.rankingBusy) return

        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(rankingMessage = "登录状态已失效，请重新登录")
                return@launch
            }

            _state.value = _state.value.copy(
                rankingBusy = true,
                rankingMessage = null
            )

            // On success both studentRanking and remoteRankings come from the same snapshot,
            // matching how loadData fills them.
            apiClient.getStudentRanking(
                token,
                scope,
                metric
            ).onSuccess { snapshot ->
                _state.value = _state.value.copy(
                    rankingBusy = false,
                    studentRanking = snapshot,
                    remoteRankings = snapshot.entries
                )
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    rankingBusy = false,
                    rankingMessage = error.message ?: "排行榜加载失败，请稍后重试"
                )
            }
        }
    }

    /** 开通/关闭外观参赛，并重新拉取榜单刷新 UI。 */
    fun setAppearanceParticipation(enabled: Boolean) {
        // A call is ignored while a participation or vote request is still running, because both
        // share appearanceBusy.
        if (_state.value.appearanceBusy) return
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // A blank token ends the call without any message or busy change.
            if (token.isBlank()) return@launch
            _state.value = _state.value.copy(appearanceBusy = true, appearanceMessage = null)
            // onFailure and onSuccess are chained on the same Result, and only the branch that
            // matches its outcome runs.
            apiClient.setAppearanceParticipation(token, enabled)
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        appearanceBusy = false,
                        appearanceMessage = error.message ?: "参赛状态更新失败",
                    )
                }
                .onSuccess { message ->
                    val refreshed = apiClient.getAppearanceRanking(token).getOrNull()
                    // On success the server message goes into appearanceMessage. busy stays true
                    // until the ranking reload finishes. If that reload fails, the previous
                    // ranking is kept.
                    _state.value = _state.value.copy(
                        appearanceBusy = false,
                        appearanceMessage = message,
                        appearanceRanking = refreshed ?: _state.value.appearanceRanking,
                    )
                }
        }
    }

    /** 提交投票，并重新拉取榜单刷新 UI。 */
    fun voteAppearance(entryId: String) {
        // Shares appearanceBusy with setAppearanceParticipation, so a vote cannot start while a
        // participation change is pending, and the reverse.
        if (_state.value.appearanceBusy) return
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // With a blank token the vote is dropped silently, the same as for participation.
            if (token.isBlank()) return@launch
            _state.value = _state.value.copy(appearanceBusy = true, appearanceMessage = null)
            // A failed vote keeps the current ranking and shows the error text or a fixed
            // fallback.
            apiClient.voteAppearance(token, entryId)
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        appearanceBusy = false,
                        appearanceMessage = error.message ?: "投票失败",
                    )
                }
                .onSuccess { message ->
                    val refreshed = apiClient.getAppearanceRanking(token).getOrNull()
                    // Same rules as the participation update: the message lands in appearanceMessage
                    // and a failed reload keeps the old ranking.
                    _state.value = _state.value.copy(
                        appearanceBusy = false,
                        appearanceMessage = message,
                        appearanceRanking = refreshed ?: _state.value.appearanceRanking,
                    )
                }
        }
    }

    /**
     * 拉取通知、每日任务、宠物、钱包、外形列表。
     * 请求失败的项保留当前值。
     */
    fun refreshRealtime() {
        // The five requests run one after another in a single coroutine. Each field falls back
        // independently, so one failed call does not discard the others' fresh data.
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // A blank token leaves every field untouched and sends no request.
            if (token.isBlank()) return@launch
            // Fallback values are read from the state at the moment each call returns, not at
            // launch, so changes made meanwhile by other actions are not overwritten with older
            // data.
            val notifications = apiClient.listNotifications(token).getOrNull() ?: _state.value.remoteNotifications
            val tasks = apiClient.listDailyTasks(token).getOrNull() ?: _state.value.dailyTasks
            val petProfile = apiClient.getActivePet(token).getOrNull() ?: _state.value.remotePet
            val wallet = apiClient.getWallet(token).getOrNull() ?: _state.value.remoteWallet
            val petAvatars = apiClient.listPetAvatars(token).getOrNull() ?: _state.value.petAvatars
            // All five fields are published in one copy, so observers never see a partly updated
            // set.
            _state.value = _state.value.copy(
                remoteNotifications = notifications,
                dailyTasks = tasks,
                remotePet = petProfile,
                remoteWallet = wallet,
                petAvatars = petAvatars,
            )
        }
    }

    /**
     * Runs the pet action, then re-reads the active pet so stats such as level and closeness
     * reflect the server. Busy is cleared on every outcome once the request is sent.
     */
    fun interactWithPet(actionType: String) {
        // The check happens before the token read, and a blank token returns before busy is set,
        // so busy never stays true on that path.
        if (_state.value.petInteractionBusy) return
        viewModelScope.launch {
            // 校验 token 有效性
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(petInteractionMessage = "登录状态已失效")
                return@launch
            }
            _state.value = _state.value.copy(petInteractionBusy = true, petInteractionMessage = null)
            // The nested fold separates three outcomes: action and refresh both succeed, the
            // action succeeds but the refresh fails, or the action fails. Only the first replaces
            // remotePet.
            apiClient.interactWithPet(token, actionType).fold(
                onSuccess = { message ->
                    apiClient.getActivePet(token).fold(
                        onSuccess = { pet ->
                            _state.value = _state.value.copy(
                                petInteractionBusy = false,
                                remotePet = pet,
                                petInteractionMessage = message,
                            )
                        },
                        onFailure = {
                            // 服务器已操作成功但刷新失败，保留本地 remotePet 数据
                            _state.value = _state.value.copy(
                                petInteractionBusy = false,
                                petInteractionMessage = message,
                            )
                        },
                    )
                },
                onFailure = { err ->
                    _state.value = _state.value.copy(
                        petInteractionBusy = false,
                        petInteractionMessage = err.message ?: "互动失败，请稍后再试",
                    )
                },
            )
        }
    }

    /**
     * Writes only the local pet row and then reloads everything. The nickname shown comes from
     * that row, since loadData prefers the local pet.
     */
    fun updatePetNickname(userId: Long, newName: String) {
        viewModelScope.launch {
            petDao.updateNickname(userId, newName)
            // Called after the DAO write has returned, so the reload reads the new nickname.
            loadData(userId)
        }
    }

    /**
     * Saves or submits one position record, depending on submit. Afterwards the whole list is
     * fetched again so server-side fields appear.
     */
    fun savePosition(item: RemotePositionExperience, submit: Boolean = false) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) return@launch
            // On failure the fold returns from the whole coroutine, so the list refresh and
            // profile update below never run and only the server's reason is shown.
            val saved = apiClient.savePositionExperience(token, item, submit).fold(
                onSuccess = { it },
                onFailure = { err ->
                    _state.value = _state.value.copy(profileMessage = err.message ?: "职务记录保存失败")
                    return@launch
                },
            )
            // If the reload fails, the current positions stay in place, but the save's success
            // text is still shown.
            val list = apiClient.listPositionExperiences(token).getOrDefault(_state.value.positions)
            _state.value = _state.value.copy(positions = list, profileMessage = saved)
        }
    }

    /**
     * Removes the record locally on success instead of reloading the list, so one request is
     * enough.
     */
    fun deletePosition(id: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // The token is passed through without a blank check here, and any failure shows the
            // server's reason or a fixed fallback.
            apiClient.deletePositionExperience(token, id).fold(
                onSuccess = { message ->
                    _state.value = _state.value.copy(
                        positions = _state.value.positions.filter { it.id != id },
                        profileMessage = message,
                    )
                },
                onFailure = { err ->
                    _state.value = _state.value.copy(profileMessage = err.message ?: "职务记录删除失败")
                },
            )
        }
    }

    /**
     * The same flow as savePosition, but written as chained onFailure and onSuccess rather than a
     * fold with an early return.
     */
    fun saveCompetition(item: RemoteCompetitionExperience, submit: Boolean) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) return@launch
            apiClient.saveCompetitionExperience(token, item, submit)
                .onFailure { e ->
                    _state.value = _state.value.copy(profileMessage = e.message ?: "竞赛记录保存失败")
                }
                .onSuccess { message ->
                    // Reload the list; keep the current one if reloading fails.
                    val list = apiClient.listCompetitionExperiences(token)
                        .getOrElse { _state.value.competitions }
                    // The server's message is shown, and a successful save clears any earlier error.
                    _state.value = _state.value.copy(competitions = list, profileMessage = message, error = null)
                }
        }
    }

    /**
     * Unlike saveCompetition, no token check is made before the request.
     */
    fun deleteCompetition(id: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // On success the item is removed locally instead of reloading the list, and the
            // delete response's message is shown.
            apiClient.deleteCompetitionExperience(token, id)
                .onSuccess { message ->
                    _state.value = _state.value.copy(
                        competitions = _state.value.competitions.filterNot { it.id == id },
                        profileMessage = message
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(profileMessage = e.message ?: "竞赛记录删除失败")
                }
        }
    }

    /**
     * Marks one notification as read on the server, then stamps it locally instead of reloading
     * the list. A failure leaves the state unchanged and shows no message.
     */
    fun markNotificationRead(notificationId: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // A blank id is skipped before any request, just like a blank token.
            if (token.isBlank() || notificationId.isBlank()) return@launch
            apiClient.markNotificationRead(token, notificationId)
                .onSuccess {
                    _state.value = _state.value.copy(
                        remoteNotifications = _state.value.remoteNotifications.map { item ->
                            if (item.id == notificationId && item.readAt == null) {
                                // The local timestamp is the device's current Instant in its
                                // ISO-8601 text form, not a time sent back by the server.
                                item.copy(readAt = java.time.Instant.now().toString())
                            } else {
                                item
                            }
                        }
                    )
                }
        }
    }

    /**
     * Validates the query before checking the token, so a short query gets the length message even
     * when logged out.
     */
    fun searchMembers(query: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // Trimming comes first, so "  a  " becomes "a", whose length of 1 fails the
            // two-character minimum.
            val normalized = query.trim()
            if (normalized.length < 2) {
                _state.value = _state.value.copy(memberSearchMessage = "请输入至少2个字符")
                return@launch
            }
            if (token.isBlank()) {
                _state.value = _state.value.copy(memberSearchMessage = "登录状态已失效，请重新登录")
                return@launch
            }
            // A successful search clears the selected member, and the message field carries the
            // result count.
            apiClient.searchMembers(token, normalized)
                .onSuccess { results ->
                    _state.value = _state.value.copy(
                        memberSearchResults = results,
                        selectedMemberProfile = null,
                        memberSearchMessage = if (results.isEmpty()) "没有找到成员" else "找到 ${results.size} 位成员"
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(memberSearchMessage = e.message ?: "搜索失败")
                }
        }
    }

    /**
     * On success only selectedMemberProfile changes, and memberSearchMessage keeps the count from
     * the last search. A failure writes to the same message field as search errors.
     */
    fun loadMemberProfile(userId: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(memberSearchMessage = "登录状态已失效，请重新登录")
                return@launch
            }

            apiClient.getMemberProfile(token, userId)
                .onSuccess { profile ->
                    _state.value = _state.value.copy(
                        selectedMemberProfile = profile
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(memberSearchMessage = throwable.message ?: "资料加载失败")
                }
        }
    }

    /**
     * Updates the state synchronously without a coroutine, because no request is needed to close a
     * profile.
     */
    fun clearSelectedMemberProfile() {
        _state.value = _state.value.copy(selectedMemberProfile = null)
    }

    /**
     * Switches the active avatar on the server, re-reads the active pet, and updates the selected
     * flags locally rather than reloading the avatar list.
     */
    fun selectPetAvatar(petId: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            // A blank token or a blank petId both stop here before any request and show the same
            // message.
            if (token.isBlank() || petId.isBlank()) {
                _state.value = _state.value.copy(petInteractionMessage = "登录状态已失效，请重新登录")
                return@launch
            }

            apiClient.selectPetAvatar(token, petId)
                .onSuccess { status ->
                    // The chosen avatar is now the active pet: its level, experience and closeness.
                    val activePet = apiClient.getActivePet(token).getOrNull()
                    // If re-reading the pet fails, the previous remotePet is kept while the avatar
                    // flags still switch.
                    _state.value = _state.value.copy(
                        remotePet = activePet ?: _state.value.remotePet,
                        // Only the chosen avatar stays marked as selected
                        petAvatars = _state.value.petAvatars.map {
                            // Exactly one avatar ends up selected. For avatars a, b and c,
                            // choosing b sets selected true on b and false on a and c.
                            it.copy(selected = it.petId == petId)
                        },
                        petInteractionMessage = status
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        petInteractionMessage = throwable.message ?: "头像切换失败"
                    )
                }
        }
    }

    /**
     * Saves the profile and, on success, stores the submitted object as extendedProfile without
     * fetching it back.
     */
    fun saveExtendedProfile(profile: RemoteStudentExtendedProfile) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(profileMessage = "登录状态已失效，请重新登录")
                return@launch
            }

            // Any value the server might add or change on save is not reflected until the next
            // loadData.
            apiClient.saveStudentExtendedProfile(token, profile)
                .onSuccess { status ->
                    _state.value = _state.value.copy(
                        extendedProfile = profile,
                        profileMessage = status
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(profileMessage = throwable.message ?: "成长档案保存失败")
                }
        }
    }
}
