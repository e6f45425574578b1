/*
 * Renders the detail view of one forum post: title, author and category line, body text, decoded
 * images and a row of action chips. Every value is read from the shared state holder during
 * composition, so the view follows whatever the view model publishes, and each action calls back
 * into the view model keyed by postId. The editing flag belongs to the caller; this code only ever
 * sets it to true.
 */
package com.ralvero.app.ui.forum

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralvero.app.ui.theme.TextSecondary
import com.ralvero.app.ui.theme.TextTertiary
import com.ralvero.app.viewmodel.ForumDetailUiState
import com.ralvero.app.viewmodel.ForumViewModel

internal class ForumPostDetailContent(
    private val postId: String,
    private val state: State<ForumDetailUiState>,
    private val viewModel: ForumViewModel,
    private val onBack: () -> Unit,
    private val editing: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
            // Content is an extension on ColumnScope, so callers must invoke it from inside a
            // Column; it nests its own padded Column.
            Column(Modifier.padding(16.dp)) {
                // post is nullable, and each field below has its own fallback, so a null post
                // still renders a title built from postId plus fixed labels.
                val post = state.value.post
                Text(
                    text = post?.title ?: "帖子详情 #$postId",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "${post?.authorDisplayName ?: "成员"} · ${post?.categoryName ?: "综合"}",
                    color = TextTertiary,
                    style = MaterialTheme.typography.labelSmall
                )
                Spacer(Modifier.height(8.dp))
                // Falls back to the load error when there is no post content
                Text(
                    text = post?.content ?: state.value.error ?: "暂无内容",
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Each entry yields an index and its raw bytes; entries whose bytes fail to decode
                // produce no image and no spacer.
                for ((idx, bytes) in state.value.imageBytes) {
                    // Keyed on idx and bytes, so decoding runs again only when an entry changes,
                    // not on every recomposition; a ByteArray key compares by reference, so a new
                    // array with the same bytes still triggers a decode.
                    val bmp = remember(idx, bytes) {
                        // decodeByteArray returns null for bytes it cannot decode, and the safe
                        // call keeps that null, which skips the image below.
                        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                    }
                    if (bmp != null) {
                        Spacer(Modifier.height(10.dp))
                        // The image fills the width and is capped at 260dp tall; Crop trims
                        // whatever overflows that box.
                        Image(
                            bitmap = bmp,
                            contentDescription = "帖子图片",
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 260.dp),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Labels read state.value inside their lambdas, so the like and favourite counts
                // update when the state changes, and show 0 while there is no post.
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    AssistChip(
                        onClick = { viewModel.likePost(postId) },
                        label = { Text("点赞 ${state.value.post?.likeCount ?: 0}") }
                    )
                    AssistChip(
                        onClick = { viewModel.favoritePost(postId) },
                        label = { Text("收藏 ${state.value.post?.favoriteCount ?: 0}") }
                    )
                    // Reports always send the fixed reason "OTHER"; there is no way to pick
                    // another reason here.
                    AssistChip(
                        onClick = { viewModel.reportPost(postId, "OTHER") },
                        label = { Text("举报") }
                    )
                    // Comparing with true treats a missing post the same as false, so edit and
                    // delete stay hidden until a post has loaded.
                    if (state.value.post?.canEdit == true) {
                        AssistChip(
                            onClick = { editing.value = true },
                            label = { Text("编辑") }
                        )
                    }
                    if (state.value.post?.canDelete == true) {
                        // onBack is handed to the view model together with the delete request.
                        AssistChip(
                            onClick = { viewModel.deleteOwnPost(postId, onBack) },
                            label = { Text("删除") }
                        )
                    }
                }
            }
    }
}
