/*
 * Holds everything a student screen shows in one immutable value, mixing rows from local database
 * entities with snapshots from the remote API. Some subjects appear in both forms, such as user
 * and remoteUser, pet and remotePet, wallet and remoteWallet, and courses and remoteCourses, and
 * this class does not choose between them. Ranking, appearance, evaluation and pet interaction
 * each pair a Boolean busy flag with a nullable message string. profileMessage,
 * memberSearchMessage and taskMessage have no busy flag, and isLoading and error apply to the
 * state as a whole.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.local.entity.CourseEntity
import com.ralvero.app.data.local.entity.ForumPostEntity
import com.ralvero.app.data.local.entity.GrowthDataEntity
import com.ralvero.app.data.local.entity.MessageEntity
import com.ralvero.app.data.local.entity.NoticeEntity
import com.ralvero.app.data.local.entity.PetEntity
import com.ralvero.app.data.local.entity.UserEntity
import com.ralvero.app.data.local.entity.WalletEntity
import com.ralvero.app.data.remote.RemoteAppearanceRanking
import com.ralvero.app.data.remote.RemoteCompetitionExperience
import com.ralvero.app.data.remote.RemoteCurrentUser
import com.ralvero.app.data.remote.RemoteDailyTask
import com.ralvero.app.data.remote.RemoteEvaluationTemplate
import com.ralvero.app.data.remote.RemoteMemberProfile
import com.ralvero.app.data.remote.RemoteNotification
import com.ralvero.app.data.remote.RemotePetAvatar
import com.ralvero.app.data.remote.RemotePetProfile
import com.ralvero.app.data.remote.RemotePositionExperience
import com.ralvero.app.data.remote.RemoteRankSeasonLeaderboard
import com.ralvero.app.data.remote.RemoteRankSeasonSnapshot
import com.ralvero.app.data.remote.RemoteRankingEntry
import com.ralvero.app.data.remote.RemoteStudentClassroomRecord
import com.ralvero.app.data.remote.RemoteStudentEvaluationCourse
import com.ralvero.app.data.remote.RemoteStudentExtendedProfile
import com.ralvero.app.data.remote.RemoteStudentRankingSnapshot
import com.ralvero.app.data.remote.RemoteTeacherCourse
import com.ralvero.app.data.remote.RemoteWalletSnapshot

/**
 * Every property has a default, so StudentUiState() is a valid empty state. Nullable objects such
 * as user, growthData, remoteUser and selectedMemberProfile start as null, as does every message
 * and error string; lists start empty, unreadMessageCount is 0 and all five flags are false. The
 * six remote snapshot fields that are not nullable, such as evaluationTemplate, rankSeason and
 * extendedProfile, start as a default-constructed instance, so reading them needs no null check.
 * As a data class it compares by value across all properties, and copy() gives a new state with
 * only the named fields changed.
 */
data class StudentUiState(
    val user: UserEntity? = null,
    val pet: PetEntity? = null,
    val growthData: GrowthDataEntity? = null,
    val wallet: WalletEntity? = null,
    val notices: List<NoticeEntity> = emptyList(),
    val forumPosts: List<ForumPostEntity> = emptyList(),
    val messages: List<MessageEntity> = emptyList(),
    val unreadMessageCount: Int = 0,
    val courses: List<CourseEntity> = emptyList(),
    val remoteClassroomRecords: List<RemoteStudentClassroomRecord> = emptyList(),
    val remoteEvaluations: List<RemoteStudentEvaluationCourse> = emptyList(),
    val evaluationTemplate: RemoteEvaluationTemplate = RemoteEvaluationTemplate(),
    val remoteRankings: List<RemoteRankingEntry> = emptyList(),
    val studentRanking: RemoteStudentRankingSnapshot = RemoteStudentRankingSnapshot(),
    val rankSeason: RemoteRankSeasonSnapshot = RemoteRankSeasonSnapshot(),
    val rankSeasonLeaderboard: RemoteRankSeasonLeaderboard = RemoteRankSeasonLeaderboard(),
    val rankingBusy: Boolean = false,
    val rankingMessage: String? = null,
    val appearanceRanking: RemoteAppearanceRanking = RemoteAppearanceRanking(),
    val appearanceBusy: Boolean = false,
    val appearanceMessage: String? = null,
    val remoteTeacherRankings: List<RemoteRankingEntry> = emptyList(),
    val remoteNotifications: List<RemoteNotification> = emptyList(),
    val remoteUser: RemoteCurrentUser? = null,
    val remoteCourses: List<RemoteTeacherCourse> = emptyList(),
    val dailyTasks: List<RemoteDailyTask> = emptyList(),
    val remotePet: RemotePetProfile? = null,
    val remoteWallet: RemoteWalletSnapshot? = null,
    val petAvatars: List<RemotePetAvatar> = emptyList(),
    val extendedProfile: RemoteStudentExtendedProfile = RemoteStudentExtendedProfile(),
    val positions: List<RemotePositionExperience> = emptyList(),
    val competitions: List<RemoteCompetitionExperience> = emptyList(),
    val profileMessage: String? = null,
    val evaluationMessage: String? = null,
    val evaluationBusy: Boolean = false,
    val petInteractionMessage: String? = null,
    val petInteractionBusy: Boolean = false,
    val memberSearchResults: List<RemoteMemberProfile> = emptyList(),
    val selectedMemberProfile: RemoteMemberProfile? = null,
    val memberSearchMessage: String? = null,
    val taskMessage: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null
)
