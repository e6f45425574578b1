package com.ralvero.app.data.remote

/**
 * Unread notification counts: all of them, then per kind (announcements, business notices) and
 * those still awaiting an acknowledgement.
 */
data class RemoteUnreadCount(
    val total: Int,
    val announcement: Int,
    val business: Int,
    val requiresAck: Int,
)
