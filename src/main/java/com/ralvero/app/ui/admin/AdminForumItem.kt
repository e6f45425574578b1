/*
 * Wraps the admin forum page in AdminForumItem and invokes it at once; the call reads the current
 * forum list state and forwards it with both navigation callbacks and the view model to
 * AdminForumContent.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.ForumListUiState
import com.ralvero.app.viewmodel.ForumViewModel

private data class AdminForumItem(
    private val onNavigateToPostDetail: (String) -> Unit,
    private val onNavigateToCreatePost: () -> Unit,
    private val forumViewModel: ForumViewModel,
    private val forumState: State<ForumListUiState>
) {
    /**
     * 论坛条目，读取论坛列表状态并渲染 `AdminForumContent`。
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading forumState.value inside this composable subscribes the item to that state, so
        // any change to the forum list recomposes it.
        AdminForumContent(
            state = forumState.value,
            onNavigateToPostDetail = onNavigateToPostDetail,
            onNavigateToCreatePost = onNavigateToCreatePost,
            viewModel = forumViewModel
        )
    }
}

/** Page 14 of the admin pane, rendered through [AdminForumItem]. */
@Composable
internal fun LazyItemScope.AdminForumPageItem(
    onNavigateToPostDetail: (String) -> Unit,
    onNavigateToCreatePost: () -> Unit,
    forumViewModel: ForumViewModel,
    forumState: State<ForumListUiState>
) = AdminForumItem(onNavigateToPostDetail, onNavigateToCreatePost, forumViewModel, forumState)(this)
