/*
 * Renders the forum comment entry area as a full-width outlined card with a white container, meant
 * to sit as an item inside a lazy list. The class captures the view model, the post id and the
 * caller's state holders for the reply target, comment text, anonymity flag and detail UI state.
 * Its invoke operator passes those same holders to CommentInputContent, so the caller and that
 * content share one set of state.
 */
package com.ralvero.app.ui.forum

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.ralvero.app.data.remote.RemoteForumComment
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.viewmodel.ForumDetailUiState
import com.ralvero.app.viewmodel.ForumViewModel

internal class CommentInputCard(
    private val viewModel : ForumViewModel,
    private val postId : String,
    private val replyingTo : MutableState<RemoteForumComment?>,
    private val commentText : MutableState<String>,
    private val anonymousComment : MutableState<Boolean>,
    private val state : State<ForumDetailUiState>
) {
    /**
     * Being an invoke operator, an instance is called like a composable function, for example
     * commentInputCard(this) from a lazy item block.
     */
    @Composable operator fun invoke(scope : LazyItemScope) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                colors = CardDefaults.cardColors(containerColor = cardWhite),
                border = CardDefaults.outlinedCardBorder()
            ) {
                // The detail state is passed as a State object under the name uiState, not as its
                // current value, so CommentInputContent does its own reading of it.
                CommentInputContent(
                    viewModel = viewModel,
                    postId = postId,
                    replyingTo = replyingTo,
                    commentText = commentText,
                    anonymousComment = anonymousComment,
                    uiState = state
                )
            }
        }
}
