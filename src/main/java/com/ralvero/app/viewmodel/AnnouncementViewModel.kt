package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.remote.getUnreadCount
import com.ralvero.app.data.remote.listNotificationsFiltered
import com.ralvero.app.data.remote.markAllNotificationsRead
import com.ralvero.app.data.remote.markNotificationRead
import com.ralvero.app.data.repository.AuthRepository
import com.ralvero.app.realtime.RealtimeEventClient
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AnnouncementViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val api: QcmApiClient,
    realtime: RealtimeEventClient,
) : ViewModel() {
    private val _state = MutableStateFlow(AnnouncementUiState())
    val state: StateFlow<AnnouncementUiState> = _state.asStateFlow()

    fun setFilter(filter: MessageFilter) {
        // Choosing the current filter again returns without sending a request.
        if (_state.value.filter == filter) return
        // Loading is raised here, before the coroutine starts, so the silent load below still
        // shows progress for the new filter.
        _state.value = _state.value.copy(loading = true, filter = filter)
        load(silent = true)
    }

    // A silent load refreshes the data without switching the loading flag on first.
    fun load(silent: Boolean = false) {
        viewModelScope.launch {
            if (!silent) _state.value = _state.value.copy(loading = true)
            val token = authRepository.getAccessToken()
            // A blank token replaces the whole state, so items and the chosen filter fall back to
            // defaults.
            if (token.isBlank()) {
                _state.value = AnnouncementUiState(error = "登录已失效，请重新登录")
                return@launch
            }
            // The filter is read once, so the stored result keeps the filter its query was built
            // from.
            val filter = _state.value.filter
            val query = when (filter) {
                MessageFilter.ALL -> ""
                MessageFilter.UNREAD -> "?filter=unread"
                MessageFilter.ANNOUNCEMENT -> "?filter=announcement"
                MessageFilter.BUSINESS -> "?filter=business"
            }
            val listResult = api.listNotificationsFiltered(token, query)
            // The user switched filters meanwhile: that filter's own load writes the state.
            if (_state.value.filter != filter) return@launch
            // On failure the previous items stay visible; only loading and error change.
            if (listResult.isFailure) {
                _state.value = _state.value.copy(
                    loading = false,
                    error = listResult.exceptionOrNull()?.message ?: "消息加载失败",
                )
                return@launch
            }
            // A failed unread-count request keeps the last counts instead of failing the whole
            // load.
            val unread = api.getUnreadCount(token).getOrElse { _state.value.unread }
            if (_state.value.filter != filter) return@launch
            // Building a fresh state clears loading and any earlier error.
            _state.value = AnnouncementUiState(
                items = listResult.getOrThrow(),
                unread = unread,
                filter = filter,
            )
        }
    }

    init {
        viewModelScope.launch {
            // Matching events reload silently, so the current list stays on screen while it
            // refreshes.
            realtime.events.collect { event ->
                if (event.eventType.startsWith("announcement.") ||
                    event.eventType.startsWith("leave.") ||
                    event.eventType == "sync.resync_required"
                ) {
                    load(silent = true)
                }
            }
        }
    }

    fun markRead(notificationId: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            val result = api.markNotificationRead(token, notificationId)
            if (result.isSuccess) {
                load(silent = true)
            } else {
                _state.value = _state.value.copy(error = result.exceptionOrNull()?.message ?: "回执提交失败")
            }
        }
    }

    fun markAllRead() {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            val result = api.markAllNotificationsRead(token)
            if (result.isSuccess) {
                load(silent = true)
            } else {
                _state.value = _state.value.copy(error = result.exceptionOrNull()?.message ?: "全部已读失败")
            }
        }
    }
}
