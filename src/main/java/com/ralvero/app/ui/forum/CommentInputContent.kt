/*
 * Draws the comment composer under a forum post: an optional reply-target chip, a text field
 * capped at 500 characters, an anonymous checkbox and a submit button. The reply target, text and
 * anonymous flag are state holders owned by the caller, which this code reads and writes. The
 * submit click passes their current values to viewModel.addComment, with the reply target's id as
 * the parent comment id. uiState supplies the post's lock flag and whether a submit is in
 * progress, and these drive the button's enabled state and its label.
 */
package com.ralvero.app.ui.forum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteForumComment
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.textTertiary
import com.ralvero.app.viewmodel.ForumDetailUiState
import com.ralvero.app.viewmodel.ForumViewModel

/**
 * 评论输入区的内容。
 */
@Composable
internal fun CommentInputContent(
    viewModel: ForumViewModel,
    postId: String,
    replyingTo: MutableState<RemoteForumComment?>,
    commentText: MutableState<String>,
    anonymousComment: MutableState<Boolean>,
    uiState: State<ForumDetailUiState>
) {
    // An edit that would push the text past 500 characters is dropped whole rather than cut down.
    // Pasting 20 characters into 490 leaves the text at 490, so the counter can read at most
    // 500/500.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 回复目标提示
        replyingTo.value?.let { replyTarget ->
            AssistChip(
                onClick = { replyingTo.value = null },
                label = { Text(getReplyChipLabel(replyTarget)) },
                leadingIcon = { Icon(Icons.Default.Reply, null, Modifier.size(14.dp)) }
            )
            // Tapping the chip sets the reply target to null, which removes the chip. The next
            // submit then sends a null parentCommentId, and the button reads 发表评论 again.
            Spacer(Modifier.height(8.dp))
        }

        // 评论输入框
        OutlinedTextField(
            value = commentText.value,
            onValueChange = { if (it.length <= 500) commentText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("写下你的评论...") }
        )

        // 字符计数
        Text(
            "${commentText.value.length}/500",
            style = MaterialTheme.typography.labelSmall,
            color = textTertiary,
            modifier = Modifier.align(Alignment.End)
        )

        // 匿名选项
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The flag is read only when the button is clicked, so toggling it between edits costs
            // nothing until then.
            Checkbox(
                checked = anonymousComment.value,
                onCheckedChange = { anonymousComment.value = it }
            )
            // The label sits beside the checkbox but has no click handler, so only the box itself
            // toggles the flag.
            Text("匿名评论", style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(8.dp))

        // 发布按钮
        Button(
            onClick = {
                viewModel.addComment(
                    postId = postId,
                    content = commentText.value,
                    anonymous = anonymousComment.value,
                    parentCommentId = replyingTo.value?.id
                )
            },
            enabled = commentText.value.isNotBlank() &&
                    !(uiState.value.post?.isLocked ?: false) &&
                    !uiState.value.isSubmittingComment,
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.buttonColors(containerColor = brandGreen)
        ) {
            // The spinner appears while isSubmittingComment is true, and the same flag disables
            // the button, so repeated taps cannot queue duplicate submits.
            if (uiState.value.isSubmittingComment) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
            }
            // The order of the cases sets priority. A locked post shows 帖子已锁定 even while a submit
            // is in progress.
            Text(
                when {
                    // A null post counts as unlocked, matching the enabled check, so the composer
                    // stays usable before the post loads.
                    uiState.value.post?.isLocked ?: false -> "帖子已锁定"
                    uiState.value.isSubmittingComment -> "发布中"
                    // The label is chosen only from whether a reply target exists. Text consisting
                    // only of spaces still shows a label, but the button stays disabled because of
                    // isNotBlank.
                    replyingTo.value != null -> "发表回复"
                    else -> "发表评论"
                }
            )
        }
    }
}

/**
 * Label of the reply-target chip: the author and the first 18 characters of the comment.
 */
private fun getReplyChipLabel(target: RemoteForumComment): String =
    "回复 ${target.authorDisplayName}：${target.content.take(18)}"
