/*
 * Immutable record of a user's activity application; a new instance defaults to id 0, status
 * "DRAFT", and both timestamps set to its creation time.
 */
package com.ralvero.app.domain.model

data class ActivityApplication(
    val id: Long = 0,
    val userId: Long,
    val title: String,
    val description: String = "",
    val imagePaths: List<String> = emptyList(),
    val status: String = "DRAFT",
    val rejectReason: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
