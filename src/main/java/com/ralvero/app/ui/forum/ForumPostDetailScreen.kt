/*
 * Shows one forum post with its comments and a comment composer, all driven by the detail state
 * flow of ForumViewModel. On entry it asks the view model to load the post and observe its events.
 * It then renders either a spinner or a list: error text, the post card, a status message, a
 * sortable comment list and the composer. Remembered local state holds the draft, the anonymous
 * flag, the reply target, the edit flag and the sort mode, and the holders are handed to the post
 * card and the composer. A rise in the submission version clears the draft and the reply target,
 * and the edit dialog sends its changes through updateOwnPost.
 */
package com.ralvero.app.ui.forum

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.ralvero.app.data.remote.RemoteForumComment
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.viewmodel.ForumViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForumPostDetailScreen(
    postId: String,
    onBack: () -> Unit,
    viewModel: ForumViewModel = hiltViewModel()
) {
    // The holders themselves go to the post card and the composer, which read and write them.
    val detailStateHolder = viewModel.detailState.collectAsState()
    // Reads the same holder through delegation, so this composable recomposes on every new detail
    // state. The holder itself still goes to the children.
    val detailState by detailStateHolder
    // These holders use plain remember. They survive recomposition but not recreation of the
    // screen, so a draft or a reply target is lost on a configuration change.
    val commentText = remember { mutableStateOf("") }
    val anonymousComment = remember { mutableStateOf(false) }
    val replyingTo = remember { mutableStateOf<RemoteForumComment?>(null) }
    val editing = remember { mutableStateOf(false) }
    // Any value other than "oldest" counts as the latest-first ordering below.
    var commentSort by remember { mutableStateOf("latest") }

    // Keyed on postId, so a new id cancels this block and starts it again. A blank id skips both
    // calls. Loading is started before event observation.
    LaunchedEffect(postId) {
        if (postId.isNotBlank()) {
            viewModel.loadPost(postId)
            viewModel.observePostEvents(postId)
        }
    }

    // This also runs once on first composition, when the version may still be 0. The guard stops
    // that initial run from wiping anything. The block fires only when the number changes, so two
    // submissions that leave it unchanged clear nothing.
    LaunchedEffect(detailState.commentSubmissionVersion) {
        if (detailState.commentSubmissionVersion > 0L) {
            commentText.value = ""
            replyingTo.value = null
        }
    }

    // The dialog sits outside the Scaffold and appears only while the flag is set and a post is
    // present. The null check guards the two non-null reads of the post below.
    if (editing.value && detailState.post != null) {
        EditForumPostDialog(
            initialTitle = detailState.post!!.title,
            initialContent = detailState.post!!.content,
            onDismiss = { editing.value = false },
            onSubmit = { title, content ->
                viewModel.updateOwnPost(postId, title, content)
                editing.value = false
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    TextButton(onClick = onBack) {
                        Text("←")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = brandGreen,
                    titleContentColor = cardWhite,
                    navigationIconContentColor = cardWhite
                )
            )
        }
    ) { padding ->
        if (detailState.isLoading) {
            // While loading, this box replaces the whole list, so error text, messages and the
            // composer are hidden until loading ends.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = brandGreen)
            }
        } else {
            androidx.compose.foundation.lazy.LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Error and message items appear only when those fields are non-null. The error
                // sits above the post card and the message below it.
                detailState.error?.let { error ->
                    item {
                        Text(error, color = Color(0xFFE11D48), style = MaterialTheme.typography.bodySmall)
                    }
                }
                item {
                    // The card renders even before the post loads, with placeholder text; edit and
                    // delete show only when the loaded post allows them.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = cardWhite)
                    ) {
                        // A new ForumPostDetailContent is built each time this item recomposes,
                        // and its Content runs in that scope. It gets the editing holder, so the
                        // dialog above opens once that holder is true and a post is loaded.
                        with(ForumPostDetailContent(postId, detailStateHolder, viewModel, onBack, editing)) { Content() }
                    }
                }
                detailState.message?.let { message ->
                    item {
                        Text(message, color = Color(0xFF15803D), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Tapping the heading flips between the two orderings. The heading text also
                // changes with the mode.
                item {
                    Text(
                        text = if (commentSort == "oldest") "\u8ffd\u52a0\u89c2\u70b9" else "\u5168\u90e8\u89c2\u70b9",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable {
                            commentSort = if (commentSort == "oldest") "latest" else "oldest"
                        }
                    )
                }
                // An empty comment list still yields one item: a Text with an empty string.
                if (detailState.comments.isEmpty()) {
                    item { Text("") }
                }
                // In "oldest" mode the list keeps the order held in state. Otherwise top-level
                // comments are reversed and each is followed by the comments whose parentCommentId
                // matches its id, in their stored order. Example: stored [A, B, a1 (parent A)]
                // gives [B, A, a1]. A reply is placed only under a top-level parent.
                val sortedComments = if (commentSort == "oldest") {
                    detailState.comments
                } else {
                    // Always keep child replies directly below their parent comment.
                    detailState.comments
                        .filter { it.parentCommentId == null }
                        .reversed()
                        .flatMap { parent ->
                            listOf(parent) + detailState.comments.filter { it.parentCommentId == parent.id }
                        }
                }

                // Each comment becomes its own unkeyed item. Its heading label depends only on
                // whether parentCommentId is non-null.
                for (comment in sortedComments) {
                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = cardWhite)
                        ) {
                            Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                                Text(comment.parentCommentId?.let { "\u56de\u590d" } ?: "\u89c2\u70b9", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                                Text(comment.content, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        "\u56de\u590d",
                                        style = MaterialTheme.typography.labelMedium,
                                        color = brandGreen,
                                        modifier = Modifier.clickable {
                                            // Only marks the target. The composer sends its id
                                            // as the parent comment id.
                                            replyingTo.value = comment
                                        }
                                    )
                                }
                            }
                        }
                    }
                }

                item {
                    // CommentInputCard receives the shared holders, and its result is invoked with
                    // this item's LazyItemScope.
                    CommentInputCard(viewModel, postId, replyingTo, commentText, anonymousComment, detailStateHolder)(this)
                }
                item {
                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * Dialog for editing the user's own post. It keeps local copies of the title and content and
 * returns them only through onSubmit.
 */
@Composable
internal fun EditForumPostDialog(
    initialTitle: String,
    initialContent: String,
    onDismiss: () -> Unit,
    onSubmit: (String, String) -> Unit
) {
    // Keyed on the initial values, so a changed title or content from the post resets the local
    // field state.
    var title by remember(initialTitle) { mutableStateOf(initialTitle) }
    var content by remember(initialContent) { mutableStateOf(initialContent) }

    // Save stays disabled while either field is blank, which includes whitespace only. The
    // untrimmed text is what goes to onSubmit.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = title.isNotBlank() && content.isNotBlank(),
                onClick = { onSubmit(title, content) }
            ) { Text("\u4fdd\u5b58") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("\u53d6\u6d88") }
        },
        title = { Text("\u4fee\u6539\u672c\u4eba\u5e16\u5b50") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Input is cut to its first 160 characters, so a longer paste is truncated rather
                // than rejected.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it.take(160) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("\u6807\u9898") }
                )
                // Content is capped at 20000 characters. The field grows from five to ten visible
                // lines and scrolls beyond that.
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it.take(20000) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("\u5185\u5bb9") },
                    singleLine = false,
                    maxLines = 10,
                    minLines = 5
                )
            }
        }
    )
}
