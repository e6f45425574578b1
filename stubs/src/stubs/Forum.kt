package stubs

import okio.ByteString.Companion.encodeUtf8

// Forum: categories, posts with paging/search/sort, comments with parents, likes, favourites, reports,
// image upload and download, and the long poll for live refresh.

val MODERATORS = TOP_ADMINS + "SCHOOL_ADMIN"
private const val ANONYMOUS_NAME = "匿名同学"
private val IMAGE_TYPES = mapOf("image/png" to "png", "image/jpeg" to "jpeg", "image/webp" to "webp")

fun State.postJson(p: Post, viewer: User): org.json.JSONObject {
    val author = users[p.authorId]
    val visibleComments = comments.values.count { it.postId == p.id && it.status == "VISIBLE" }
    return obj(
        "id" to p.id, "title" to p.title, "content" to p.content, "categoryId" to p.categoryId,
        "categoryName" to p.categoryId?.let { categories[it]?.name },
        "authorDisplayName" to if (p.anonymous) ANONYMOUS_NAME else author?.displayName ?: "成员",
        "authorRole" to if (p.anonymous) null else author?.role,
        "isPinned" to p.pinned, "isFeatured" to p.featured, "isLocked" to p.locked,
        "likeCount" to p.likes.size, "commentCount" to visibleComments, "favoriteCount" to p.favorites.size,
        "liked" to (viewer.id in p.likes), "favorited" to (viewer.id in p.favorites), "imagePaths" to p.imagePaths,
        "createdAt" to p.createdAt, "editedAt" to p.editedAt,
        "canEdit" to (viewer.id == p.authorId), "canDelete" to (viewer.id == p.authorId || viewer.role in MODERATORS),
    )
}

fun State.visiblePost(id: String): Post = posts[id]?.takeIf { it.status == "VISIBLE" } ?: notFound("帖子不存在或已被删除")

/** The newest visible posts, pinned first, as the student home shows them. */
fun State.latestPosts(limit: Int) = posts.values.filter { it.status == "VISIBLE" }.sortedByDescending { it.createdAt }.take(limit)

/** Splits a multipart/form-data body into (headers, bytes) parts. */
private fun multipartParts(body: ByteArray, boundary: String): List<Pair<String, ByteArray>> {
    val data = okio.Buffer().write(body)
    val delimiter = "--$boundary".encodeUtf8()
    val parts = mutableListOf<Pair<String, ByteArray>>()
    val all = data.readByteString()
    var start = all.indexOf(delimiter)
    while (start >= 0) {
        var cursor = start + delimiter.size
        if (cursor + 2 <= all.size && all.substring(cursor, cursor + 2).utf8() == "--") break
        cursor += 2 // CRLF after the delimiter
        val next = all.indexOf(delimiter, cursor)
        if (next < 0) break
        val part = all.substring(cursor, next - 2) // part content without the CRLF before the next delimiter
        val split = part.indexOf("\r\n\r\n".encodeUtf8())
        if (split >= 0) parts += part.substring(0, split).utf8() to part.substring(split + 4).toByteArray()
        start = next
    }
    return parts
}

fun forumRoutes() {
    route("GET", "/v1/forum/categories") { me; st.categories.values.map { obj("id" to it.id, "name" to it.name, "code" to it.code) } }

    route("GET", "/v1/forum/posts") {
        val viewer = me
        val search = q("q")
        val categoryId = q("categoryId")
        val limit = q("limit").toIntOrNull()?.coerceIn(1, 50) ?: 20
        val offset = q("cursor").toIntOrNull()?.coerceAtLeast(0) ?: 0
        val matched = st.posts.values.filter { p ->
            p.status == "VISIBLE" && (categoryId.isEmpty() || p.categoryId == categoryId) &&
                (search.isEmpty() || p.title.contains(search, true) || p.content.contains(search, true))
        }
        val sorted = when (q("sort")) {
            "oldest" -> matched.sortedBy { it.createdAt }
            "hot", "popular" -> matched.sortedWith(compareByDescending<Post> { it.likes.size + st.comments.values.count { c -> c.postId == it.id && c.status == "VISIBLE" } }.thenByDescending { it.createdAt })
            else -> matched.sortedWith(compareByDescending<Post> { it.pinned }.thenByDescending { it.createdAt })
        }
        val page = sorted.drop(offset).take(limit)
        obj("items" to page.map { st.postJson(it, viewer) }, "nextCursor" to (offset + limit).takeIf { it < sorted.size }?.toString(), "total" to sorted.size)
    }

    route("GET", "/v1/forum/posts/{id}") { st.postJson(st.visiblePost(p("id")), me) }

    route("POST", "/v1/forum/posts") {
        val user = me
        val title = need("title", "标题")
        val content = need("content", "正文")
        if (title.length > 100) badRequest("VALIDATION_FAILED", "标题不能超过 100 字")
        val categoryId = s("categoryId").ifEmpty { null }
        if (categoryId != null && categoryId !in st.categories) badRequest("CATEGORY_NOT_FOUND", "分类不存在")
        val images = body.strings("imagePaths")
        if (images.size > 6) badRequest("TOO_MANY_IMAGES", "每个帖子最多 6 张图片")
        images.forEach { path ->
            val id = path.substringAfterLast("/v1/forum/images/", "")
            if (!path.startsWith("http") && (id.isEmpty() || id !in st.images)) badRequest("INVALID_IMAGE_PATH", "图片不存在，请重新上传")
        }
        val post = Post(newId("post"), user.id, categoryId, title, content, body.optBoolean("isAnonymous"), images)
        st.posts[post.id] = post
        ForumFeed.publish(post.id)
        msg("发布成功", obj("postId" to post.id))
    }

    route("PATCH", "/v1/forum/posts/{id}") {
        val post = st.visiblePost(p("id"))
        if (post.authorId != me.id) forbidden("只能编辑自己的帖子")
        if (post.locked) conflict("POST_LOCKED", "帖子已被锁定，无法编辑")
        post.title = need("title", "标题")
        post.content = need("content", "正文")
        post.editedAt = stamp()
        ForumFeed.publish(post.id)
        msg("帖子已更新")
    }

    route("DELETE", "/v1/forum/posts/{id}") {
        val post = st.visiblePost(p("id"))
        if (post.authorId != me.id && me.role !in MODERATORS) forbidden("只能删除自己的帖子")
        post.status = "DELETED"
        ForumFeed.publish(post.id)
        msg("帖子已删除")
    }

    route("POST", "/v1/forum/posts/{id}/like") {
        val post = st.visiblePost(p("id"))
        val liked = if (!post.likes.remove(me.id)) post.likes.add(me.id) else false
        ForumFeed.publish(post.id)
        msg(if (liked) "已点赞" else "已取消点赞", obj("liked" to liked, "likeCount" to post.likes.size))
    }

    route("POST", "/v1/forum/posts/{id}/favorite") {
        val post = st.visiblePost(p("id"))
        val favorited = if (!post.favorites.remove(me.id)) post.favorites.add(me.id) else false
        ForumFeed.publish(post.id)
        msg(if (favorited) "已收藏" else "已取消收藏", obj("favorited" to favorited, "favoriteCount" to post.favorites.size))
    }

    route("GET", "/v1/forum/posts/{id}/comments") {
        me
        val post = st.visiblePost(p("id"))
        st.comments.values.filter { it.postId == post.id && it.status == "VISIBLE" }.sortedBy { it.createdAt }.map { c ->
            val author = st.users[c.authorId]
            obj("id" to c.id, "postId" to c.postId, "parentCommentId" to c.parentId,
                "authorDisplayName" to if (c.anonymous) ANONYMOUS_NAME else author?.displayName ?: "成员",
                "authorRole" to if (c.anonymous) null else author?.role, "content" to c.content, "likeCount" to 0, "createdAt" to c.createdAt)
        }
    }

    route("POST", "/v1/forum/comments") {
        val user = me
        val post = st.visiblePost(need("postId", "帖子"))
        if (post.locked) conflict("POST_LOCKED", "帖子已被锁定，暂不能评论")
        val content = need("content", "评论内容")
        if (content.length > 1000) badRequest("VALIDATION_FAILED", "评论不能超过 1000 字")
        val parentId = s("parentCommentId").ifEmpty { null }
        if (parentId != null && st.comments[parentId]?.takeIf { it.postId == post.id && it.status == "VISIBLE" } == null) {
            notFound("回复的评论不存在")
        }
        val comment = Comment(newId("cmt"), post.id, parentId, user.id, body.optBoolean("isAnonymous"), content)
        st.comments[comment.id] = comment
        ForumFeed.publish(post.id)
        msg("评论成功", obj("commentId" to comment.id))
    }

    route("POST", "/v1/forum/reports") {
        val user = me
        val type = s("targetType").uppercase().ifEmpty { "POST" }
        val targetId = need("targetId", "举报对象")
        when (type) {
            "POST" -> st.visiblePost(targetId)
            "COMMENT" -> st.comments[targetId]?.takeIf { it.status == "VISIBLE" } ?: notFound("评论不存在")
            else -> badRequest("INVALID_TARGET", "不支持的举报对象")
        }
        if (st.reports.values.any { it.reporterId == user.id && it.targetId == targetId && it.status == "PENDING" }) {
            conflict("ALREADY_REPORTED", "你已举报过该内容，请等待处理")
        }
        val report = Report(newId("rep"), type, targetId, s("reasonCode").ifEmpty { "OTHER" }, s("reasonDetail").ifEmpty { null }, user.id)
        st.reports[report.id] = report
        msg("举报已提交，管理员会尽快处理", obj("reportId" to report.id))
    }

    route("POST", "/v1/forum/images") {
        val user = me
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: badRequest("INVALID_UPLOAD", "请以 multipart/form-data 上传图片")
        val parts = multipartParts(rawBody, boundary).filter { it.first.contains("name=\"images\"") }
        if (parts.isEmpty()) badRequest("INVALID_UPLOAD", "请选择要上传的图片")
        if (parts.size > 6) badRequest("TOO_MANY_IMAGES", "每次最多选择 6 张图片")
        val uploaded = parts.map { (headers, bytes) ->
            val type = Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(headers)?.groupValues?.get(1)?.trim()?.lowercase()
            if (type !in IMAGE_TYPES) badRequest("UNSUPPORTED_IMAGE_TYPE", "仅支持 JPG、PNG、WebP 图片")
            if (bytes.isEmpty() || bytes.size > 5 * 1024 * 1024) badRequest("IMAGE_TOO_LARGE", "单张图片大小必须在 1 字节至 5MB 之间")
            val image = Image(newId("img"), user.id, type!!, bytes)
            st.images[image.id] = image
            obj("id" to image.id, "url" to "/api/v1/forum/images/${image.id}", "contentType" to type, "size" to bytes.size)
        }
        msg("上传成功", obj("images" to uploaded))
    }

    route("GET", "/v1/forum/images/{id}") {
        me
        val image = st.images[p("id")] ?: notFound("图片不存在")
        Reply(bytes = image.bytes, contentType = image.contentType)
    }

    route("GET", "/v1/forum/events", locked = false) {
        synchronized(ReplacementServer.lock) { me }
        val postId = q("postId").ifEmpty { null }
        obj("id" to ForumFeed.await(postId), "postId" to postId).also { if (!it.has("id")) it.put("id", org.json.JSONObject.NULL) }
    }
}
