package com.ralvero.app.ui.forum

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteForumComment
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.viewmodel.ForumViewModel

/**
 * The post card, comment list and comment box as the screen first drew them inline, each with
 * its own local state. ForumPostDetailScreen now draws the card through ForumPostDetailContent
 * and the box through CommentInputContent.
 */
@Composable
private fun ForumPostDetailInline(
    postId: String,
    onBack: () -> Unit,
    viewModel: ForumViewModel,
) {
    val detailState by viewModel.detailState.collectAsState()
    var commentText by remember { mutableStateOf("") }
    var anonymousComment by remember { mutableStateOf(false) }
    var replyingTo by remember { mutableStateOf<RemoteForumComment?>(null) }
    var editing by remember { mutableStateOf(false) }

    LaunchedEffect(detailState.commentSubmissionVersion) {
        if (detailState.commentSubmissionVersion > 0L) {
            commentText = ""
            replyingTo = null
        }
    }

    if (editing && detailState.post != null) {
        EditForumPostDialog(
            initialTitle = detailState.post!!.title,
            initialContent = detailState.post!!.content,
            onDismiss = { editing = false },
            onSubmit = { title, content ->
                viewModel.updateOwnPost(postId, title, content)
                editing = false
            }
        )
    }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            // The card renders even before the post loads. Null fields show as empty text,
            // and both actions stay disabled until post is non-null.
            val post = detailState.post
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = cardWhite)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(post?.title.orEmpty(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(post?.content.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = post != null,
                        onClick = { editing = true }
                    ) {
                        Text("\u4fee\u6539\u672c\u4eba\u6cbb\u611f")
                    }
                    // Navigation back happens right after the delete request is issued,
                    // without waiting for its outcome. Any error would therefore surface
                    // on the previous screen's state, if anywhere.
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = post != null,
                        onClick = {
                            viewModel.deleteOwnPost(postId)
                            onBack()
                        }
                    ) {
                        Text("\u5220\u9664\u672c\u4eba\u6cbb\u611f")
                    }
                }
            }
        }
        for (comment in detailState.comments) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = cardWhite)
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                        // The heading depends only on whether parentCommentId is set.
                        Text(comment.parentCommentId?.let { "\u56de\u590d" } ?: "\u89c2\u70b9", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        Text(comment.content, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "\u56de\u590d",
                                style = MaterialTheme.typography.labelMedium,
                                color = brandGreen,
                                modifier = Modifier.clickable {
                                    // Only marks the target. The reply prefix is added
                                    // when the comment is submitted.
                                    replyingTo = comment
                                }
                            )
                        }
                    }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The preview shows at most the first 18 characters of the target's
                // content.
                Text(
                    text = if (replyingTo == null) "\u53d1\u8868\u5b66\u4e60\u5907\u9009" else "\u56de\u590d\u69fd\uff1a${replyingTo?.content?.take(18)}",
                    style = MaterialTheme.typography.titleSmall
                )
                OutlinedTextField(
                    value = commentText,
                    onValueChange = { commentText = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(if (replyingTo == null) "\u5199\u4e0b\u4f60\u7684\u5b66\u4e60\u5907\u9009\u6216\u60f3\u6cd5" else "\u5199\u4e0b\u56de\u590d\u5185\u5bb9") },
                    singleLine = false,
                    maxLines = 4
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = anonymousComment, onCheckedChange = { anonymousComment = it })
                    Text("\u533f\u540d\u53d1\u8868", style = MaterialTheme.typography.bodySmall)
                }
                // Disabled while a submission is in flight so repeated taps cannot send
                // duplicates. It is also disabled for blank or whitespace-only text.
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = commentText.isNotBlank() && !detailState.isSubmittingComment,
                    onClick = {
                        val modeAnonymous = anonymousComment
                        viewModel.addComment(postId, if (replyingTo == null) commentText else "@${replyingTo?.authorDisplayName ?: "\u533f\u540d"} $commentText", modeAnonymous)
                    }
                ) {
                    // The spinner replaces the label for as long as isSubmittingComment is
                    // true.
                    if (detailState.isSubmittingComment) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = cardWhite
                        )
                    } else {
                        Text(if (replyingTo == null) "\u53d1\u8868\u5b66\u4e60\u5907\u9009" else "\u56de\u590d")
                    }
                }
            }
        }
    }
}
