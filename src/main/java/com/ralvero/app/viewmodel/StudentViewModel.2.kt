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
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.remote.RemoteAppearanceRanking
import com.ralvero.app.data.remote.RemoteEvaluationTemplate
import com.ralvero.app.data.remote.RemoteRankSeasonLeaderboard
import com.ralvero.app.data.remote.RemoteRankSeasonSnapshot
import com.ralvero.app.data.remote.RemoteStudentExtendedProfile
import com.ralvero.app.data.remote.RemoteStudentRankingSnapshot
import com.ralvero.app.data.repository.AuthRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * This holds the student home screen state, built from the local DAOs and the remote API.
 */
class StudentViewModel(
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
    private val courseEnrollmentDao: CourseEnrollmentDao
) : ViewModel() {

    private val _state = MutableStateFlow(StudentUiState())

    /**
     * This loads local data first and then remote data, and publishes a single combined state.
     * Calling it again reloads everything.
     */
    fun loadData(userId: Long) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val user = userDao.findById(userId)
                val pet = petDao.getByUserId(userId)
                val growth = growthDataDao.getByUserId(userId)
                val wallet = walletDao.getByUserId(userId)
                // With no local user, this falls back to school 1, so notices and posts still
                // load.
                val schoolId = user?.schoolId ?: 1L
                val notices = noticeDao.getBySchool(schoolId)
                val hotPosts = forumPostDao.getBySchool(schoolId)
                val messages = messageDao.getByUser(userId)
                val unreadCount = messageDao.getUnreadCount(userId)
                val accessToken = authRepository.getAccessToken()
                // Only the presence of the token is logged, never its value.
                Log.i("StudentViewModel", "Loading student data; hasToken=${accessToken.isNotBlank()}")
                val courseEnrollments = courseEnrollmentDao.getByStudent(userId)
                val enrolledCourseIds = courseEnrollments.map { it.courseId }
                // Courses are matched by id against the student's enrollments. A course listed in
                // several enrollments still appears once.
                val enrolledCourses = courseDao.getAll().filter { it.id in enrolledCourseIds }
                // Remote data is only requested with a token; failed calls fall back to empty values.
                val publicNotices = if (accessToken.isBlank()) emptyList()
                    else apiClient.listNotifications(accessToken).getOrDefault(emptyList())
                // The remote calls run one after another, and each failure falls back on its own.
                // One failed request never blanks the others.
                val currentUser = if (accessToken.isBlank()) null else apiClient.getCurrentUser(accessToken).getOrNull()
                val courses = if (accessToken.isBlank()) emptyList() else apiClient.listStudentCourses(accessToken).getOrDefault(emptyList())
                val dailyTasks = if (accessToken.isBlank()) emptyList() else apiClient.listDailyTasks(accessToken).getOrDefault(emptyList())
                // The Result is kept rather than unwrapped straight away so that a failure can be
                // logged before it collapses to null.
                val companionResult = if (accessToken.isBlank()) null else apiClient.getActivePet(accessToken)
                companionResult?.exceptionOrNull()?.let {
                    Log.w("StudentViewModel", "Unable to load companion", it)
                }
                companionResult?.onSuccess {
                    Log.i("StudentViewModel", "Loaded companion species=${it.speciesCode}")
                }
                val companion = companionResult?.getOrNull()
                val remoteWallet = if (accessToken.isBlank()) null else apiClient.getWallet(accessToken).getOrNull()
                val petAvatars = if (accessToken.isBlank()) emptyList() else apiClient.listPetAvatars(accessToken).getOrDefault(emptyList())
                val attendanceRecords = if (accessToken.isBlank()) emptyList() else apiClient.listStudentClassroomRecords(accessToken).getOrDefault(emptyList())
                val evaluationRecords = if (accessToken.isBlank()) emptyList() else apiClient.listStudentEvaluations(accessToken).getOrDefault(emptyList())
                val evaluationTemplate = if (accessToken.isBlank()) RemoteEvaluationTemplate()
                    else apiClient.getEvaluationTemplate(accessToken).getOrDefault(RemoteEvaluationTemplate())
                // The default reason tells the screen whether the token was missing or the request
                // failed. Both cases still produce a snapshot object instead of null.
                val studentRanking = if (accessToken.isBlank()) RemoteStudentRankingSnapshot(reason = "登录状态已失效")
                    else apiClient.getStudentRanking(accessToken).getOrDefault(RemoteStudentRankingSnapshot(reason = "排行榜加载失败"))
                val studentSeasonRank = if (accessToken.isBlank()) RemoteRankSeasonSnapshot(reason = "登录状态已失效")
                    else apiClient.getMyRankSeason(accessToken).getOrDefault(RemoteRankSeasonSnapshot(reason = "段位赛季加载失败"))
                // The leaderboard is fetched only when the season rank is available, and it
                // inherits that snapshot's reason otherwise. If there is no current season, the
                // season id passed is null.
                val rankSeasonLeaderboard = if (accessToken.isBlank() || !studentSeasonRank.available) RemoteRankSeasonLeaderboard(reason = studentSeasonRank.reason)
                    else apiClient.getRankSeasonLeaderboard(accessToken, studentSeasonRank.current?.seasonId).getOrDefault(RemoteRankSeasonLeaderboard(reason = "段位排行榜加载失败"))
                // The evaluation rankings come from the ranking snapshot, so they succeed or fail
                // together with it.
                val evaluationRankings = studentRanking.entries
                val teacherRankings = if (accessToken.isBlank()) emptyList() else apiClient.listTeacherRankingsForStudent(accessToken).getOrDefault(emptyList())
                val appearanceRanking = if (accessToken.isBlank()) RemoteAppearanceRanking()
                    else apiClient.getAppearanceRanking(accessToken).getOrDefault(RemoteAppearanceRanking())
                val studentExtendedProfile = if (accessToken.isBlank()) RemoteStudentExtendedProfile() else apiClient.getStudentExtendedProfile(accessToken).getOrDefault(RemoteStudentExtendedProfile())
                val positionExperiences = if (accessToken.isBlank()) emptyList() else apiClient.listPositionExperiences(accessToken).getOrDefault(emptyList())
                val competitionExperiences = if (accessToken.isBlank()) emptyList() else apiClient.listCompetitionExperiences(accessToken).getOrDefault(emptyList())
                // This replaces the whole state rather than copying it. The message fields are
                // carried over from the current state so that feedback from other actions survives
                // a reload. The two loading flags are reset to false. Only the top three hot posts
                // are kept.
                _state.value = StudentUiState(
                    user = user,
                    pet = pet,
                    growth = growth,
                    wallet = wallet,
                    notices = notices,
                    hotPosts = hotPosts.take(3),
                    messages = messages,
                    unreadMessageCount = unreadCount,
                    classrooms = enrolledCourses,
                    attendanceRecords = attendanceRecords,
                    evaluations = evaluationRecords,
                    evaluationTemplate = evaluationTemplate,
                    evaluationRankings = evaluationRankings,
                    studentRanking = studentRanking,
                    studentSeasonRank = studentSeasonRank,
                    rankSeasonLeaderboard = rankSeasonLeaderboard,
                    rankingLoading = false,
                    rankingMessage = _state.value.rankingMessage,
                    teacherRankings = teacherRankings,
                    appearanceRanking = appearanceRanking,
                    appearanceMessage = _state.value.appearanceMessage,
                    publicNotices = publicNotices,
                    currentUser = currentUser,
                    courses = courses,
                    dailyTasks = dailyTasks,
                    companion = companion,
                    remoteWallet = remoteWallet,
                    petAvatars = petAvatars,
                    studentExtendedProfile = studentExtendedProfile,
                    positionExperiences = positionExperiences,
                    competitionExperiences = competitionExperiences,
                    profileMessage = _state.value.profileMessage,
                    evaluationMessage = _state.value.evaluationMessage,
                    petInteractionLoading = false,
                    petInteractionMessage = _state.value.petInteractionMessage,
                    taskMessage = _state.value.taskMessage,
                    loading = false
                )
            } catch (e: Exception) {
                // Remote failures are absorbed by getOrDefault/getOrNull, so this mainly sees
                // exceptions from the DAOs or token lookup. Data loaded earlier stays in place and
                // only the error is set.
                _state.value = _state.value.copy(loading = false, error = e.message)
            }
        }
    }

}
