/*
 * Holds two UI state flows, one for the forum post list and one for a single post's detail view,
 * and fills them from calls to the remote forum API. Each action launches a coroutine in
 * viewModelScope, reads the access token, and stops early when the token is blank. Otherwise it
 * calls the API and writes the Result into the matching flow with copy. Writes that change a post
 * on the server are followed by reloads of the list and often the detail, so both views show what
 * the server returns. The two observe functions are suspend loops that run in the caller's scope;
 * each waits for server events and starts silent reloads.
 */
package com.ralvero.app.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.remote.RemoteForumPost
import com.ralvero.app.data.remote.addForumComment
import com.ralvero.app.data.remote.createForumPost
import com.ralvero.app.data.remote.deleteForumPost
import com.ralvero.app.data.remote.getForumPost
import com.ralvero.app.data.remote.listForumComments
import com.ralvero.app.data.remote.listForumPostPage
import com.ralvero.app.data.remote.reportForumPost
import com.ralvero.app.data.remote.toggleForumFavorite
import com.ralvero.app.data.remote.toggleForumLike
import com.ralvero.app.data.remote.updateForumPost
import com.ralvero.app.data.remote.uploadForumImages
import com.ralvero.app.data.remote.waitForForumEvent
import com.ralvero.app.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hilt injects the auth repository and API client. Both are internal, so same-module code that is
 * passed this instance, such as loadForumCategories and loadForumPost, can reach them.
 */
@HiltViewModel
class ForumViewModel @Inject constructor(
    internal val authRepository: AuthRepository,
    internal val apiClient: QcmApiClient
) : ViewModel() {
    /**
     * Only this class writes the list state; the UI sees the read-only listState.
     */
    private val _listState = MutableStateFlow(ForumListUiState())
    val listState: StateFlow<ForumListUiState> = _listState.asStateFlow()

    /**
     * Unlike the list state, this is internal, so same-module code given this instance, as
     * loadForumPost is, can write detail state too.
     */
    internal val _detailState = MutableStateFlow(ForumDetailUiState())
    val detailState: StateFlow<ForumDetailUiState> = _detailState.asStateFlow()

    // 帖子列表；silent 模式用于实时事件后的轻量同步。
    fun loadForum(
        search: String = _listState.value.search,
        categoryId: String = _listState.value.activeCategoryId,
        sort: String = _listState.value.sort,
        silent: Boolean = false
    ) {
        viewModelScope.launch {
            // The new filters are stored before any suspension, so a later loadMoreForum continues
            // this query. A silent call never turns loading on, but it leaves it on if another
            // load set it. Only a non-silent call clears the message.
            _listState.value = _listState.value.copy(
                isLoading = _listState.value.isLoading || !silent,
                search = search,
                activeCategoryId = categoryId,
                sort = sort,
                message = if (silent) _listState.value.message else null,
                error = null
            )
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _listState.value = _listState.value.copy(isLoading = false, error = "登录状态已失效，请重新登录")
                return@launch
            }
            // The current top post is captured before the fetch so a silent sync can tell whether
            // a newer post arrived.
            val previousTopId = _listState.value.posts.firstOrNull()?.id
            // Categories are fetched concurrently with the first page. An empty result falls back
            // to the categories already held, read when that result arrives, so an empty fetch
            // does not wipe the known list.
            val categoriesDeferred = async { loadForumCategories(this@ForumViewModel, token).ifEmpty { _listState.value.categories } }
            // No cursor is passed, so this fetches the first page of 20, which replaces the posts
            // instead of being appended to them.
            val pageResult = apiClient.listForumPostPage(token, search = search, categoryId = categoryId, sort = sort, limit = 20)
            pageResult.onSuccess { page ->
                val newTopId = page.items.firstOrNull()?.id
                // For example, a silent sync where the list began with post A and the server now
                // returns B first sets the sync notice. If A is still on top, or the list was
                // empty before (previousTopId null), no sync notice is set.
                val syncMessage = when {
                    silent && previousTopId != null && newTopId != null && newTopId != previousTopId -> "论坛已同步新动态"
                    // A full load cleared the message as it started, so only one set meanwhile
                    // (the post-created notice) is kept.
                    else -> _listState.value.message
                }
                // Categories are awaited here so the page, cursor and categories land in one state
                // update.
                _listState.value = _listState.value.copy(
                    isLoading = false,
                    posts = page.items,
                    nextCursor = page.nextCursor,
                    categories = categoriesDeferred.await(),
                    message = syncMessage,
                    error = null
                )
            }.onFailure { error ->
                _listState.value = _listState.value.copy(
                    isLoading = false,
                    categories = categoriesDeferred.await(),
                    error = error.message ?: "论坛加载失败"
                )
            }
        }
    }

    /**
     * Appends the next page of the current query using the stored cursor.
     */
    fun loadMoreForum() {
        viewModelScope.launch {
            // A null cursor means there are no more pages, so it returns before touching any
            // state.
            val cursor = _listState.value.nextCursor ?: return@launch
            // This check prevents overlapping page fetches, and it prevents appending while a full
            // load is replacing the list.
            if (_listState.value.isLoadingMore || _listState.value.isLoading) return@launch
            _listState.value = _listState.value.copy(isLoadingMore = true, error = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _listState.value = _listState.value.copy(isLoadingMore = false, error = "登录状态已失效，请重新登录")
                return@launch
            }
            apiClient.listForumPostPage(
                accessToken = token,
                search = _listState.value.search,
                categoryId = _listState.value.activeCategoryId,
                sort = _listState.value.sort,
                cursor = cursor,
                limit = 20
            ).onSuccess { page ->
                val combinedPosts = (_listState.value.posts + page.items).distinctBy(RemoteForumPost::id)
                // distinctBy keeps the first occurrence of each id, so a post that shifted pages
                // between requests appears once at its earlier position. For example, posts
                // [1,2,3] plus page [3,4] gives [1,2,3,4].
                _listState.value = _listState.value.copy(
                    posts = combinedPosts,
                    nextCursor = page.nextCursor,
                    isLoadingMore = false,
                    error = null
                )
            }.onFailure { error ->
                _listState.value = _listState.value.copy(isLoadingMore = false, error = error.message ?: "加载更多失败")
            }
        }
    }

    // The detail load with images lives in LoadForumPost.kt.
    fun loadPost(postId: String, silent: Boolean = false) {
        // Delegates to loadForumPost, passing this instance, the silent flag and the id.
        viewModelScope.launch {
            loadForumPost(this@ForumViewModel, silent, postId)
        }
    }

    // Earlier detail load without images; loadPost uses the fuller one in LoadForumPost.kt.
    private fun loadPostWithoutImages(postId: String, silent: Boolean = false) {
        viewModelScope.launch {
            // The spinner shows only when no post is displayed yet and the call is not silent, so
            // a refresh keeps the current post visible.
            _detailState.value = _detailState.value.copy(isLoading = _detailState.value.post == null && !silent, message = null, error = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _detailState.value = _detailState.value.copy(isLoading = false, error = "登录状态已失效，请重新登录")
                return@launch
            }
            val postResult = apiClient.getForumPost(token, postId)
            // return@launch inside the inline onFailure lambda ends the coroutine, so comments are
            // not fetched for a post that failed to load.
            postResult.onFailure { error ->
                _detailState.value = _detailState.value.copy(isLoading = false, error = error.message ?: "帖子加载失败")
                return@launch
            }
            // Comments are fetched only after the post succeeds, so getOrThrow below cannot throw.
            val commentsResult = apiClient.listForumComments(token, postId)
            commentsResult.onSuccess { comments ->
                _detailState.value = _detailState.value.copy(
                    isLoading = false,
                    post = postResult.getOrThrow(),
                    comments = comments,
                    message = null,
                    error = null
                )
            }.onFailure { error ->
                _detailState.value = _detailState.value.copy(
                    isLoading = false,
                    post = postResult.getOrThrow(),
                    error = error.message ?: "评论加载失败"
                )
            }
        }
    }

    /**
     * Loops until the caller's coroutine is cancelled or the token turns blank. loadPost launches
     * in viewModelScope, so each reload is not tied to this loop's scope, and the loop waits again
     * at once.
     */
    suspend fun observePostEvents(postId: String) {
        while (coroutineContext.isActive) {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) return
            apiClient.waitForForumEvent(token, postId).onSuccess { hasEvent ->
                if (hasEvent) loadPost(postId, silent = true)
            }.onFailure {
                // After a failed wait, it pauses 15 seconds, then reloads regardless so the view
                // catches up. The isActive check skips that reload if the caller was cancelled
                // during the pause.
                delay(15_000L)
                if (coroutineContext.isActive) loadPost(postId, silent = true)
            }
        }
    }

    /**
     * This is the forum-wide form of observePostEvents. It waits without a post id and triggers
     * silent list syncs instead of detail reloads.
     */
    suspend fun observeForumEvents() {
        while (coroutineContext.isActive) {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) return
            apiClient.waitForForumEvent(token).onSuccess { hasEvent ->
                if (hasEvent) loadForum(silent = true)
            }.onFailure {
                delay(15_000L)
                if (coroutineContext.isActive) loadForum(silent = true)
            }
        }
    }

    // 图片先上传，再用上传结果发帖。
    fun createPost(
        title: String,
        content: String,
        categoryId: String?,
        anonymous: Boolean,
        images: List<Uri>,
        onCreated: () -> Unit
    ) {
        viewModelScope.launch {
            // The loading flag covers both the image upload and the post creation.
            _listState.value = _listState.value.copy(isLoading = true, message = null, error = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _listState.value = _listState.value.copy(isLoading = false, error = "登录状态已失效，请重新登录")
                return@launch
            }
            // Images are uploaded first. On failure the coroutine returns before any post is
            // created, so getOrThrow only runs on success and yields the URLs to attach.
            val imageUrls = apiClient.uploadForumImages(token, images).onFailure { error ->
                _listState.value = _listState.value.copy(isLoading = false, error = error.message ?: "图片上传失败")
                return@launch
            }.getOrThrow()
            apiClient.createForumPost(
                accessToken = token,
                title = title.trim(),
                content = content.trim(),
                categoryId = categoryId,
                anonymous = anonymous,
                imageUrls = imageUrls
            ).onSuccess {
                // The reload starts first, as it clears the message when it starts; it ends the
                // loading and keeps the notice.
                loadForum()
                _listState.value = _listState.value.copy(message = "帖子已发布")
                // loadForum only launches the reload, so onCreated runs before the new list
                // arrives.
                onCreated()
            }.onFailure { error ->
                _listState.value = _listState.value.copy(isLoading = false, error = error.message ?: "发布失败")
            }
        }
    }

    // 发表一级评论或楼中回复会落到同一个后端评论接口。
    fun addComment(postId: String, content: String, anonymous: Boolean, parentCommentId: String? = null) {
        viewModelScope.launch {
            // This guard rejects a second submission while one is in flight. The flag is set only
            // after the token check, so every path that sets it also clears it.
            if (_detailState.value.isSubmittingComment) return@launch
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _detailState.value = _detailState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            _detailState.value = _detailState.value.copy(isSubmittingComment = true, error = null)
            apiClient.addForumComment(
                accessToken = token,
                postId = postId,
                content = content.trim(),
                anonymous = anonymous,
                parentCommentId = parentCommentId
            ).onSuccess {
                // The submission flag stays true until this refresh ends. The version is computed
                // now from the current value plus one, for example 3 becomes 4, and it is stored
                // only if the refresh fully succeeds.
                loadPostAfterComment(
                    postId = postId,
                    successMessage = if (parentCommentId == null) "评论已发布" else "回复已发布",
                    submissionVersion = _detailState.value.commentSubmissionVersion + 1L
                )
            }.onFailure { error ->
                _detailState.value = _detailState.value.copy(
                    isSubmittingComment = false,
                    error = error.message ?: "评论失败"
                )
            }
        }
    }

    /**
     * Refetches the post, then its comments, one after the other. Either failure clears the
     * submission flag and shows an error whose fallback says the comment itself was saved.
     */
    private fun loadPostAfterComment(postId: String, successMessage: String, submissionVersion: Long) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _detailState.value = _detailState.value.copy(isSubmittingComment = false, error = "登录状态已失效，请重新登录")
                return@launch
            }
            // getOrElse with return@launch stops before the comment fetch when the post cannot be
            // reloaded.
            val post = apiClient.getForumPost(token, postId).getOrElse { error ->
                _detailState.value = _detailState.value.copy(
                    isSubmittingComment = false,
                    error = error.message ?: "评论已保存，但刷新失败"
                )
                return@launch
            }
            val comments = apiClient.listForumComments(token, postId).getOrElse { error ->
                _detailState.value = _detailState.value.copy(
                    isSubmittingComment = false,
                    error = error.message ?: "评论已保存，但列表刷新失败"
                )
                return@launch
            }
            // One copy changes the post, comments, message and version together, so the UI sees
            // the new version only alongside the refreshed comments.
            _detailState.value = _detailState.value.copy(
                isSubmittingComment = false,
                post = post,
                comments = comments,
                message = successMessage,
                error = null,
                commentSubmissionVersion = submissionVersion
            )
        }
    }

    /**
     * A blank token makes this return without any message. Failures go to the detail state even
     * when the like came from the list.
     */
    fun likePost(postId: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) return@launch
            apiClient.toggleForumLike(token, postId).onSuccess {
                // Both views are refreshed because the server holds the new like state. The detail
                // view keeps showing the post during the reload, and any message shown with it.
                loadPost(postId, silent = true)
                // A non-silent reload with the stored filters, so the list shows the new like
                // state.
                loadForum()
            }.onFailure { error ->
                _detailState.value = _detailState.value.copy(error = error.message ?: "点赞失败")
            }
        }
    }

    /**
     * Same flow as likePost, for the favorite toggle.
     */
    fun favoritePost(postId: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) return@launch
            apiClient.toggleForumFavorite(token, postId).onSuccess {
                loadPost(postId, silent = true)
                loadForum()
            }.onFailure { error ->
                _detailState.value = _detailState.value.copy(error = error.message ?: "收藏失败")
            }
        }
    }

    /**
     * On success, the message returned by the server is shown in the detail view.
     */
    fun reportPost(postId: String, reason: String = "移动端举报") {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) return@launch
            apiClient.reportForumPost(token, postId, reason).onSuccess { message ->
                _detailState.value = _detailState.value.copy(message = message, error = null)
            }.onFailure { error ->
                _detailState.value = _detailState.value.copy(error = error.message ?: "举报失败")
            }
        }
    }

    /**
     * A blank token makes this return without any message.
     */
    fun deleteOwnPost(postId: String, onDeleted: () -> Unit = {}) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) return@launch
            apiClient.deleteForumPost(token, postId).onSuccess {
                // The whole detail state is replaced with a fresh one that carries only the
                // notice, so the deleted post and its comments are dropped.
                _detailState.value = ForumDetailUiState(message = "帖子已删除")
                loadForum()
                // The callback runs after the list reload is launched, not after it finishes.
                onDeleted()
            }.onFailure { error ->
                _detailState.value = _detailState.value.copy(error = error.message ?: "删除失败")
            }
        }
    }

    /**
     * The server's reply message is shown first, then the detail view and the list are both
     * refreshed.
     */
    fun updateOwnPost(postId: String, title: String, content: String) {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _detailState.value = _detailState.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            apiClient.updateForumPost(token, postId, title, content)
                .onSuccess { message ->
                    _detailState.value = _detailState.value.copy(message = message, error = null)
                    // Silent, so the reload keeps the message instead of starting from an empty state.
                    loadPost(postId, silent = true)
                    // The list is reloaded so an edited title also shows there.
                    loadForum()
                }
                .onFailure { error ->
                    _detailState.value = _detailState.value.copy(error = error.message ?: "帖子更新失败")
                }
        }
    }
}
