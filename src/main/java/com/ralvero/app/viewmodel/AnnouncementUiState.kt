package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteNotification
import com.ralvero.app.data.remote.RemoteUnreadCount

/**
 * Defaults describe the empty first screen: no items, zero unread counts, ALL filter.
 */
data class AnnouncementUiState(
    val loading: Boolean = false,
    val items: List<RemoteNotification> = emptyList(),
    val unread: RemoteUnreadCount = RemoteUnreadCount(0, 0, 0, 0),
    val filter: MessageFilter = MessageFilter.ALL,
    val error: String? = null,
)
