package stubs

// Notifications: the user's list (announcements and business notices), filters, unread counts, read marks;
// announcements published, listed, cancelled and extended by admins, pushed as announcement.* events.

private val PUBLISHERS = ADMIN_ROLES

/** The user's notices that are still shown: announcements that are neither cancelled nor expired. */
fun State.noticesOf(userId: String): List<Notice> {
    val t = now().iso()
    return notices.filter { n ->
        n.recipientId == userId && (n.announcementId == null || announcements[n.announcementId]?.let { it.status == "ACTIVE" && it.expiresAt > t } == true)
    }.sortedWith(compareByDescending<Notice> { n -> n.announcementId?.let { announcements[it]?.pinned } == true && n.readAt == null }.thenByDescending { it.createdAt })
}

fun State.noticeJson(n: Notice): org.json.JSONObject {
    val a = n.announcementId?.let { announcements[it] }
    return obj("id" to n.id, "title" to n.title, "content" to n.content, "notificationType" to n.type, "readAt" to n.readAt,
        "createdAt" to n.createdAt, "category" to if (a != null) "ANNOUNCEMENT" else "BUSINESS", "highlightText" to a?.highlightText,
        "backgroundColor" to a?.backgroundColor, "accentColor" to a?.accentColor, "imageUrls" to (a?.imageUrls ?: emptyList<String>()),
        "priority" to a?.priority, "pinned" to a?.pinned, "requiresAck" to a?.forceRead, "announcementId" to a?.id)
}

private fun State.adminAnnouncementJson(a: Announcement) = obj(
    "id" to a.id, "title" to a.title, "body" to a.body, "notificationType" to a.type, "audience" to a.audience,
    "highlightText" to a.highlightText, "backgroundColor" to a.backgroundColor, "accentColor" to a.accentColor,
    "imageUrls" to a.imageUrls, "status" to if (a.status == "ACTIVE" && a.expiresAt <= now().iso()) "EXPIRED" else a.status,
    "expiresAt" to a.expiresAt, "cancelledAt" to a.cancelledAt, "recipientCount" to a.recipients.size, "createdAt" to a.createdAt,
    "targetType" to a.targetType, "targetValues" to a.targetValues, "priority" to a.priority, "pinned" to a.pinned,
    "forceRead" to a.forceRead, "authorName" to users[a.authorId]?.displayName,
    "readCount" to notices.count { it.announcementId == a.id && it.readAt != null },
)

fun notificationRoutes() {
    route("GET", "/v1/notifications") {
        val list = st.noticesOf(me.id)
        when (q("filter").lowercase()) {
            "" , "all" -> list
            "unread" -> list.filter { it.readAt == null }
            "announcement" -> list.filter { it.announcementId != null }
            "business" -> list.filter { it.announcementId == null }
            else -> badRequest("INVALID_FILTER", "不支持的筛选条件")
        }.map { st.noticeJson(it) }
    }

    route("GET", "/v1/notifications/unread-count") {
        val unread = st.noticesOf(me.id).filter { it.readAt == null }
        obj("total" to unread.size, "announcement" to unread.count { it.announcementId != null },
            "business" to unread.count { it.announcementId == null },
            "requiresAck" to unread.count { n -> n.announcementId?.let { st.announcements[it]?.forceRead } == true })
    }

    route("POST", "/v1/notifications/{id}/read") {
        val notice = st.notices.firstOrNull { it.id == p("id") && it.recipientId == me.id } ?: notFound("通知不存在")
        if (notice.readAt == null) notice.readAt = stamp()
        msg("已标记为已读", obj("id" to notice.id, "readAt" to notice.readAt))
    }

    route("POST", "/v1/notifications/read-all") {
        val t = stamp()
        val unread = st.noticesOf(me.id).filter { it.readAt == null }
        unread.forEach { it.readAt = t }
        msg("已全部标记为已读", obj("updatedCount" to unread.size))
    }

    route("POST", "/v1/admin/notifications") {
        val user = me
        if (user.role !in PUBLISHERS) forbidden("当前角色无法发布公告")
        val title = need("title", "标题")
        val content = need("content", "内容")
        if (title.length < 2 || content.length < 2) badRequest("VALIDATION_FAILED", "标题和内容至少 2 个字")
        val images = body.strings("imageUrls")
        if (images.size > 6) badRequest("TOO_MANY_IMAGES", "最多添加 6 张图片")
        if (images.any { !it.startsWith("https://") && !it.startsWith("/api/") }) badRequest("INVALID_IMAGE_URL", "图片链接必须以 https:// 开头")
        val hours = body.optInt("durationHours", 24).coerceIn(1, 24 * 365)
        val targetType = s("targetType").ifEmpty { "ALL_STUDENTS" }
        val values = body.strings("targetValues")
        if (targetType in setOf("GRADE", "CLASS", "STUDENTS", "ROLES") && values.isEmpty()) badRequest("VALIDATION_FAILED", "请填写接收范围")
        val recipients = st.audienceOf(user, targetType, values)
        if (recipients.isEmpty()) badRequest("NO_RECIPIENTS", "接收范围内没有成员")
        val a = Announcement(newId("ann"), title, content, s("notificationType").ifEmpty { "SCHOOL_ANNOUNCEMENT" },
            s("audience").ifEmpty { targetType }, targetType, values, s("highlightText").ifEmpty { null },
            s("backgroundColor").ifEmpty { null }, s("accentColor").ifEmpty { null }, images, s("priority").ifEmpty { "NORMAL" },
            body.optBoolean("pinned"), body.optBoolean("forceRead"), user.id, now().plusHours(hours.toLong()).iso(), recipients = recipients)
        st.announcements[a.id] = a
        recipients.forEach { st.notices += Notice(newId("ntf"), it, a.title, a.body, a.type, a.id, a.createdAt) }
        st.audit(user, "ANNOUNCEMENT", "PUBLISH", "ANNOUNCEMENT", a.id, "${a.title}（${recipients.size} 人）")
        Realtime.emit("announcement.created", "ANNOUNCEMENT", a.id, 1,
            obj("title" to a.title, "notificationType" to a.type, "priority" to a.priority, "forceRead" to a.forceRead), recipients)
        msg("公告已发布", obj("id" to a.id, "recipientCount" to recipients.size, "durationHours" to hours, "expiresAt" to a.expiresAt))
    }

    route("GET", "/v1/admin/notifications") {
        if (me.role !in ADMIN_ROLES) forbidden()
        st.announcements.values.sortedByDescending { it.createdAt }.map { st.adminAnnouncementJson(it) }
    }

    route("PATCH", "/v1/admin/notifications/{id}") {
        val user = me
        if (user.role !in PUBLISHERS) forbidden("当前角色无法管理公告")
        val a = st.announcements[p("id")] ?: notFound("公告不存在")
        if (user.role in setOf("COLLEGE_ADMIN", "TEMP_SCHOOL_ADMIN", "TEMP_COLLEGE_ADMIN") && a.authorId != user.id) forbidden("只能管理自己发布的公告")
        if (a.status == "CANCELLED") conflict("ANNOUNCEMENT_CANCELLED", "公告已撤销")
        val message = when (s("action").uppercase()) {
            "CANCEL" -> {
                a.status = "CANCELLED"; a.cancelledAt = stamp()
                Realtime.emit("announcement.cancelled", "ANNOUNCEMENT", a.id, 2, obj("title" to a.title), a.recipients)
                "公告已撤销"
            }
            "EXTEND" -> {
                val hours = body.optInt("durationHours", 24)
                if (hours < 1) badRequest("VALIDATION_FAILED", "延长时长至少 1 小时")
                val base = maxOf(parseTime(a.expiresAt) ?: now(), now())
                a.expiresAt = base.plusHours(hours.toLong()).iso()
                Realtime.emit("announcement.extended", "ANNOUNCEMENT", a.id, 2, obj("title" to a.title, "expiresAt" to a.expiresAt), a.recipients)
                "公告已延长 $hours 小时"
            }
            else -> badRequest("INVALID_ACTION", "不支持的操作")
        }
        st.audit(user, "ANNOUNCEMENT", s("action").uppercase(), "ANNOUNCEMENT", a.id, a.title)
        msg(message, st.adminAnnouncementJson(a))
    }
}
