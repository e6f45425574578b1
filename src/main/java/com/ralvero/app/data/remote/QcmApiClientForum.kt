package com.ralvero.app.data.remote

import org.json.JSONArray
import org.json.JSONObject

// Forum reads and the small post actions (like, favourite, report, delete). Creating posts and
// comments, editing, images and the long poll live in their own files beside this one.

suspend fun QcmApiClient.listForumCategories(token: String): Result<List<RemoteForumCategory>> = runCatching {
    val data = jsonRequest("/v1/forum/categories", token = token).getJSONArray("data")
    List(data.length()) { index ->
        val item = data.getJSONObject(index)
        RemoteForumCategory(
            id = item.optString("id", ""),
            name = item.optString("name", ""),
            code = item.optString("code", ""),
        )
    }
}

/**
 * One page of posts, newest first unless [sort] says otherwise. Blank filters and a null cursor
 * are left out of the query; a null nextCursor in the reply means this was the last page.
 */
suspend fun QcmApiClient.listForumPostPage(
    accessToken: String,
    search: String = "",
    categoryId: String = "",
    sort: String = "latest",
    cursor: String? = null,
    limit: Int = 20,
): Result<RemoteForumPostPage> = runCatching {
    val query = listOfNotNull(
        search.trim().takeIf { it.isNotBlank() }?.let { "q=${it.urlEncoded()}" },
        categoryId.takeIf { it.isNotBlank() }?.let { "categoryId=${it.urlEncoded()}" },
        sort.takeIf { it.isNotBlank() }?.let { "sort=${it.urlEncoded()}" },
        cursor?.takeIf { it.isNotBlank() }?.let { "cursor=${it.urlEncoded()}" },
        "limit=$limit",
    ).joinToString("&")
    val data = jsonRequest("/v1/forum/posts?$query", token = accessToken).getJSONObject("data")
    val items = data.optJSONArray("items") ?: JSONArray()
    RemoteForumPostPage(
        items = List(items.length()) { parseForumPost(items.getJSONObject(it)) },
        nextCursor = data.optNullableString("nextCursor"),
    )
}

suspend fun QcmApiClient.getForumPost(token: String, postId: String): Result<RemoteForumPost> = runCatching {
    parseForumPost(jsonRequest("/v1/forum/posts/${postId.urlEncoded()}", token = token).getJSONObject("data"))
}

suspend fun QcmApiClient.listForumComments(token: String, postId: String): Result<List<RemoteForumComment>> =
    runCatching {
        val data = jsonRequest("/v1/forum/posts/${postId.urlEncoded()}/comments", token = token).getJSONArray("data")
        List(data.length()) { index ->
            val item = data.getJSONObject(index)
            RemoteForumComment(
                id = item.optString("id", ""),
                postId = item.optString("postId", postId),
                parentCommentId = item.optNullableString("parentCommentId"),
                authorDisplayName = item.optString("authorDisplayName", "成员"),
                authorRole = item.optNullableString("authorRole"),
                content = item.optString("content", ""),
                likeCount = item.optInt("likeCount", 0),
                createdAt = item.optString("createdAt", ""),
            )
        }
    }

/** Likes the post, or takes the like back when it is already liked; the server holds the state. */
suspend fun QcmApiClient.toggleForumLike(token: String, postId: String): Result<Unit> = runCatching {
    jsonRequest("/v1/forum/posts/${postId.urlEncoded()}/like", "POST", token)
    Unit
}

/** Favourites the post, or takes the favourite back; the server holds the state. */
suspend fun QcmApiClient.toggleForumFavorite(token: String, postId: String): Result<Unit> = runCatching {
    jsonRequest("/v1/forum/posts/${postId.urlEncoded()}/favorite", "POST", token)
    Unit
}

/** The free-text reason goes out as the detail of an OTHER report; returns the text to show. */
suspend fun QcmApiClient.reportForumPost(token: String, postId: String, reason: String): Result<String> =
    runCatching {
        val body = JSONObject()
            .put("targetType", "POST")
            .put("targetId", postId)
            .put("reasonCode", "OTHER")
            .put("reasonDetail", reason.trim())
        jsonRequest("/v1/forum/reports", "POST", token, body).optString("message", "举报已提交，感谢你的反馈")
    }

suspend fun QcmApiClient.deleteForumPost(token: String, postId: String): Result<Unit> = runCatching {
    jsonRequest("/v1/forum/posts/${postId.urlEncoded()}", "DELETE", token)
    Unit
}

internal fun parseForumPost(item: JSONObject): RemoteForumPost = RemoteForumPost(
    id = item.optString("id", ""),
    title = item.optString("title", ""),
    content = item.optString("content", ""),
    categoryName = item.optNullableString("categoryName"),
    authorDisplayName = item.optString("authorDisplayName", "成员"),
    authorRole = item.optNullableString("authorRole"),
    isPinned = item.optBoolean("isPinned", false),
    isFeatured = item.optBoolean("isFeatured", false),
    isLocked = item.optBoolean("isLocked", false),
    likeCount = item.optInt("likeCount", 0),
    commentCount = item.optInt("commentCount", 0),
    favoriteCount = item.optInt("favoriteCount", 0),
    liked = item.optBoolean("liked", false),
    favorited = item.optBoolean("favorited", false),
    imagePaths = item.optJSONArray("imagePaths").toStringList(),
    createdAt = item.optString("createdAt", ""),
    editedAt = item.optNullableString("editedAt"),
    canEdit = item.optBoolean("canEdit", false),
    canDelete = item.optBoolean("canDelete", false),
)
