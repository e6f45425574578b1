/*
 * Pairs a list of forum posts with a nullable nextCursor string.
 */
package com.ralvero.app.data.remote

data class RemoteForumPostPage(
    val items: List<RemoteForumPost>,
    val nextCursor: String?,
)
