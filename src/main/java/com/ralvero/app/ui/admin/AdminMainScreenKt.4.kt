package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvero.app.ui.student.RemoteForumMiniCard
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.ui.theme.textTertiary
import com.ralvero.app.viewmodel.ForumListUiState
import com.ralvero.app.viewmodel.ForumViewModel

// Admin forum content: the category chips, the post list and its status lines.
@Composable
fun AdminForumContent(
    state: ForumListUiState,
    onNavigateToPostDetail: (String) -> Unit,
    onNavigateToCreatePost: () -> Unit,
    viewModel: ForumViewModel
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                SectionTitle("校园论坛")
                Text("管理员在这里以管理员身份参与全校论坛；内容治理请到“论坛审核”。", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            FilledTonalButton(onClick = onNavigateToCreatePost) {
                Text("发帖")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Selected for any blank activeCategoryId, including whitespace, but its click always
            // passes "".
            FilterChip(
                selected = state.activeCategoryId.isBlank(),
                onClick = { viewModel.loadForum(categoryId = "") },
                label = { Text("全部") },
            )
            // Only the first four categories get a chip. If the active category is outside them,
            // no chip appears selected.
            state.categories.take(4).forEach { category ->
                FilterChip(
                    selected = state.activeCategoryId == category.id,
                    onClick = { viewModel.loadForum(categoryId = category.id) },
                    label = { Text(category.name) },
                )
            }
        }
        if (state.isLoading) {
            Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = brandGreen)
            }
        }
        // Message and error are independent, so both lines can show at once.
        state.message?.let { Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall) }
        state.error?.let { Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall) }
        // Hidden during loading so "暂无帖子" does not flash before the first page arrives.
        if (!state.isLoading && state.posts.isEmpty()) EmptyAdminLine("暂无帖子")
        // Posts stay rendered under the spinner, so a reload keeps the old list visible.
        state.posts.forEach { post ->
            RemoteForumMiniCard(post, onNavigateToPostDetail)
        }
        // The footer waits for the first load to finish and needs at least one post, so an empty
        // list never shows a paging control. A null nextCursor is treated as the end of the list.
        if (!state.isLoading && state.posts.isNotEmpty()) {
            if (state.nextCursor != null) {
                OutlinedButton(
                    onClick = { viewModel.loadMoreForum() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isLoadingMore,
                ) {
                    Text(if (state.isLoadingMore) "加载中…" else "加载更多")
                }
            } else {
                Text(
                    text = "已显示近 2 天内全部帖子",
                    modifier = Modifier.padding(12.dp),
                    color = textTertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
