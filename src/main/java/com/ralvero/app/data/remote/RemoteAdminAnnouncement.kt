/*
 * Immutable value holder for one announcement, with data-class equality and copy. Colors and
 * timestamps are kept as strings, and the optional ones are nullable.
 */
package com.ralvero.app.data.remote

data class RemoteAdminAnnouncement(
    val id: String,
    val title: String,
    val body: String,
    val notificationType: String,
    val audience: String,
    val highlightText: String?,
    val backgroundColor: String?,
    val accentColor: String?,
    val imageUrls: List<String>,
    val status: String,
    val expiresAt: String?,
    val cancelledAt: String?,
    val recipientCount: Int,
    val createdAt: String,
)
