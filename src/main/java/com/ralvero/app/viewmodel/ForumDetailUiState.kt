/*
 * Immutable forum-post detail state: post, comments, image bytes by string key, loading and
 * comment-submitting flags, message, error, and a submission version from zero.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteForumComment
import com.ralvero.app.data.remote.RemoteForumPost

data class ForumDetailUiState(
    val isLoading: Boolean = false,
    val isSubmittingComment: Boolean = false,
    val post: RemoteForumPost? = null,
    val comments: List<RemoteForumComment> = emptyList(),
    val imageBytes: Map<String, ByteArray> = emptyMap(),
    val message: String? = null,
    val error: String? = null,
    val commentSubmissionVersion: Long = 0L
)
