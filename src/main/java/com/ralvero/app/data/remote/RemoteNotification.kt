/*
 * Carries one notification's text, styling colours and image URLs as plain values.
 */
package com.ralvero.app.data.remote

/**
 * status is derived from readAt only at construction, so copy(readAt = ...) keeps the old status.
 */
data class RemoteNotification(
    val id: String,
    val title: String,
    val content: String,
    val notificationType: String,
    val readAt: String?,
    val createdAt: String,
    val highlightText: String? = null,
    val backgroundColor: String? = null,
    val accentColor: String? = null,
    val imageUrls: List<String> = emptyList(),
    val status: String = if (readAt == null) "UNREAD" else "READ"
)
