/*
 * One comment on a forum post, with author, content, like count and an unparsed creation time; the
 * parent comment id and author role may be null.
 */
package com.ralvero.app.data.remote

data class RemoteForumComment(
    val id: String,
    val postId: String,
    val parentCommentId: String?,
    val authorDisplayName: String,
    val authorRole: String?,
    val content: String,
    val likeCount: Int,
    val createdAt: String,
)
