package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.downloadForumImage
import com.ralvero.app.data.remote.getForumPost
import com.ralvero.app.data.remote.listForumComments

suspend fun loadForumPost(
    model: ForumViewModel,
    silent: Boolean,
    postId: String,
) {
    with(model) {
        // A silent refresh keeps the shown post, comments and images, while a full load starts
        // from an empty state.
        if (silent) {
            _detailState.value = _detailState.value.copy(error = null)
        } else {
            _detailState.value = ForumDetailUiState(isLoading = true)
        }
        val token = authRepository.getAccessToken()
        if (token.isBlank()) {
            _detailState.value = if (silent) {
                _detailState.value.copy(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录",
                )
            } else {
                ForumDetailUiState(
                    isLoading = false,
                    error = "登录状态已失效，请重新登录",
                )
            }
            return
        }

        val postResult = apiClient.getForumPost(token, postId)
        if (postResult.isFailure) {
            val message = postResult.exceptionOrNull()?.message ?: "帖子加载失败"
            _detailState.value = if (silent) {
                _detailState.value.copy(
                    isLoading = false,
                    error = message,
                )
            } else {
                ForumDetailUiState(isLoading = false, error = message)
            }
            return
        }

        val post = postResult.getOrThrow()
        // A failed comment request yields no comments instead of failing the whole load; a silent
        // refresh keeps the comments already shown.
        val comments = apiClient.listForumComments(token, postId).getOrElse { if (silent) _detailState.value.comments else emptyList() }
        // Images already held from a previous load are reused, only missing ones are downloaded
        val imageBytes = (if (silent) _detailState.value.imageBytes else emptyMap()) +
            post.imagePaths.filterNot { path ->
                if (silent) _detailState.value.imageBytes.containsKey(path) else false
            }.mapNotNull { path ->
                apiClient.downloadForumImage(token, path).getOrNull()?.let { path to it }
            }.toMap()

        // Read right before the final assignment replaces the state, after the last suspension, so
        // a comment that the submitting refresh already shows is not new. A non-silent load reset
        // the state above, so this set is empty there.
        val previousCommentIds = _detailState.value.comments.map { it.id }.toSet()
        // A silent refresh reports new comments only when some were already shown before
        val hasNewComment = silent &&
            previousCommentIds.isNotEmpty() &&
            comments.any { it.id !in previousCommentIds }
        _detailState.value = ForumDetailUiState(
            isLoading = false,
            post = post,
            comments = comments,
            imageBytes = imageBytes,
            message = when {
                hasNewComment -> "已同步最新评论"
                // Arguments are evaluated before the assignment, so this still reads the previous
                // message and a silent refresh keeps it.
                silent -> _detailState.value.message
                else -> null
            },
            // A comment being sent, or just sent, keeps its own state through a silent refresh.
            isSubmittingComment = _detailState.value.isSubmittingComment,
            commentSubmissionVersion = _detailState.value.commentSubmissionVersion,
        )
    }
}
