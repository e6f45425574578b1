/*
 * Carries one announcement with its display flags and its read and acknowledgement times.
 */
package com.ralvero.app.data.remote

/**
 * Only readAt and acknowledgedAt may be null; type, priority and status stay raw Strings.
 */
data class RemoteAnnouncement(
    val id: String,
    val title: String,
    val summary: String,
    val content: String,
    val announcementType: String,
    val priority: String,
    val pinned: Boolean,
    val requiresAck: Boolean,
    val allowPopupDismiss: Boolean,
    val status: String,
    val readAt: String?,
    val acknowledgedAt: String?
)
