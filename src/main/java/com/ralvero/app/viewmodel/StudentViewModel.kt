package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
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
import com.ralvero.app.data.repository.AuthRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The constructor only stores the injected dependencies.
 */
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
    private val courseEnrollmentDao: CourseEnrollmentDao
) : ViewModel() {

    /**
     * Starts from a default StudentUiState, so collectors get a value at once; StateFlow keeps
     * only the latest value and skips updates equal to it.
     */
    private val _state = MutableStateFlow(StudentUiState())
    /**
     * Read-only view for the UI; only this class can write through _state.
     */
    val state: StateFlow<StudentUiState> = _state.asStateFlow()

}
