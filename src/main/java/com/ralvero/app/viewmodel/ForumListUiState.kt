/*
 * Immutable forum-list state: posts, categories, search text, active category id, sort defaulting
 * to "latest", nullable next cursor, initial and load-more flags, message and error.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteForumCategory
import com.ralvero.app.data.remote.RemoteForumPost

data class ForumListUiState(
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val posts: List<RemoteForumPost> = emptyList(),
    val categories: List<RemoteForumCategory> = emptyList(),
    val search: String = "",
    val activeCategoryId: String = "",
    val sort: String = "latest",
    val nextCursor: String? = null,
    val message: String? = null,
    val error: String? = null
)
