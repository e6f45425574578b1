/*
 * Registers admin HTTP routes that read and change shared records of users, forum reports, posts,
 * comments, evaluation periods and rank seasons. Each handler first checks the caller's admin
 * role, then answers with a JSON object or a message. Each handler that changes a record also
 * appends an audit entry, and post and comment moderation also republish the post to the forum
 * feed. A rank season moves one step at a time along the chain in SEASON_STEPS: each step needs a
 * reason of at least two characters, and writes are frozen once the season is past ACTIVE. At most
 * one evaluation period may be published at a time.
 */
package stubs

// Admin operations: dashboard counts, forum reports and moderation, anonymous author tracing, evaluation periods,
// rank seasons and the audit log.

private val SEASON_STEPS = mapOf(
    "START_PLACEMENT" to ("NOT_STARTED" to "PLACEMENT"), "START_ACTIVE" to ("PLACEMENT" to "ACTIVE"),
    "START_LOCKING" to ("ACTIVE" to "LOCKING"), "SETTLE" to ("LOCKING" to "SETTLING"),
    "START_REVIEW" to ("SETTLING" to "PUBLIC_REVIEW"), "END" to ("PUBLIC_REVIEW" to "ENDED"), "ARCHIVE" to ("ENDED" to "ARCHIVED"),
)

private fun State.seasonJson(s: Season) = obj(
    "id" to s.id, "seasonKey" to s.seasonKey, "name" to s.name, "semesterCode" to s.semesterCode, "status" to s.status,
    "placementStartsAt" to s.placementStartsAt, "activeStartsAt" to s.activeStartsAt, "lockingStartsAt" to s.lockingStartsAt,
    "settlementStartsAt" to s.settlementStartsAt, "publicReviewEndsAt" to s.publicReviewEndsAt, "ruleVersion" to s.ruleVersion,
    "writeFrozen" to s.writeFrozen, "participantCount" to s.points.size, "updatedAt" to s.updatedAt, "publishedAt" to s.publishedAt)

private fun State.periodJson(p: Period): org.json.JSONObject {
    val eligible = courses.values.sumOf { studentsOf(it.classIds).size }
    return obj("id" to p.id, "periodKey" to p.periodKey, "startsAt" to p.startsAt, "deadlineAt" to p.deadlineAt, "status" to p.status,
        "submissionCount" to evaluations.count { it.periodId == p.id }, "eligibleCount" to eligible)
}

private fun State.reportTargetAuthor(r: Report): Pair<User?, Boolean> = when (r.targetType) {
    "COMMENT" -> comments[r.targetId]?.let { users[it.authorId] to it.anonymous } ?: (null to false)
    else -> posts[r.targetId]?.let { users[it.authorId] to it.anonymous } ?: (null to false)
}

private fun Call.reason(minLength: Int = 0): String = s("reason").also {
    if (it.length < minLength) badRequest("REASON_REQUIRED", "请填写至少 $minLength 个字的原因")
}

fun adminOpsRoutes() {
    route("GET", "/v1/admin/dashboard") {
        admin()
        st.expireGrants()
        obj("totalUsers" to st.users.values.count { it.status != "PENDING_REVIEW" && it.status != "REJECTED" },
            "pendingReviewUsers" to st.users.values.count { it.status == "PENDING_REVIEW" },
            "schools" to st.schools.size, "colleges" to st.colleges.values.count { it.status == "ACTIVE" },
            "classes" to st.classes.values.count { it.status == "ACTIVE" },
            "pendingLeaves" to st.leaves.values.count { it.status in setOf("PENDING_APPROVAL", "CANCELLATION_PENDING") },
            "teacherAppeals" to 0, // the app offers no way to file a teacher appeal, so none can be pending
            "pendingGrowthSubmissions" to st.positions.values.count { it.status == "SUBMITTED" } + st.competitions.values.count { it.status == "SUBMITTED" },
            "activeRankSeasons" to st.seasons.values.count { it.status in setOf("PLACEMENT", "ACTIVE", "LOCKING", "SETTLING", "PUBLIC_REVIEW") },
            "pendingReports" to st.reports.values.count { it.status == "PENDING" })
    }

    // ---- forum moderation --------------------------------------------------------------------------------------
    route("GET", "/v1/admin/forum/reports") {
        admin()
        st.reports.values.sortedWith(compareByDescending<Report> { it.status == "PENDING" }.thenByDescending { it.createdAt }).map { r ->
            val reporter = st.users[r.reporterId]
            obj("id" to r.id, "targetType" to r.targetType, "targetId" to r.targetId, "reasonCode" to r.reasonCode, "reasonDetail" to r.reasonDetail,
                "status" to r.status, "reporterDisplayName" to (reporter?.displayName ?: "成员"), "reporterRole" to (reporter?.role ?: ""),
                "createdAt" to r.createdAt, "handleNote" to r.handleNote, "anonymousTarget" to st.reportTargetAuthor(r).second,
                "targetTitle" to if (r.targetType == "POST") st.posts[r.targetId]?.title else st.comments[r.targetId]?.content?.take(40))
        }
    }

    route("PATCH", "/v1/admin/forum/reports") {
        val admin = adminIn(MODERATORS)
        val r = st.reports[need("reportId", "举报")] ?: notFound("举报不存在")
        if (r.status != "PENDING") conflict("REPORT_ALREADY_HANDLED", "该举报已处理")
        val status = need("status", "处理结果").uppercase()
        if (status !in setOf("APPROVED", "DISMISSED")) badRequest("INVALID_ACTION", "不支持的处理结果")
        r.status = status
        r.handleNote = s("handleNote").ifEmpty { null }
        st.notify(r.reporterId, "举报处理结果", if (status == "APPROVED") "你举报的内容经核实属实，已处理，感谢反馈" else "你举报的内容经核实未违规", "FORUM")
        st.audit(admin, "FORUM", "REPORT_$status", "REPORT", r.id, r.handleNote)
        msg("举报已处理")
    }

    route("PATCH", "/v1/admin/forum/posts/{postId}") {
        val admin = adminIn(MODERATORS)
        val post = st.posts[p("postId")]?.takeIf { it.status != "DELETED" } ?: notFound("帖子不存在")
        val action = need("action", "操作").uppercase()
        when (action) {
            "HIDE" -> post.status = "HIDDEN"
            "LOCK" -> post.locked = true
            "PIN" -> post.pinned = true
            "DELETE" -> post.status = "DELETED"
            else -> badRequest("INVALID_ACTION", "不支持的操作")
        }
        st.notify(post.authorId, "帖子状态变更", "你的帖子「${post.title}」已被管理员${mapOf("HIDE" to "隐藏", "LOCK" to "锁定", "PIN" to "置顶", "DELETE" to "删除")[action]}${s("reason").let { if (it.isEmpty()) "" else "：$it" }}", "FORUM")
        st.audit(admin, "FORUM", "POST_$action", "POST", post.id, s("reason").ifEmpty { null })
        ForumFeed.publish(post.id)
        msg("操作已完成")
    }

    route("PATCH", "/v1/admin/forum/comments/{commentId}") {
        val admin = adminIn(MODERATORS)
        val comment = st.comments[p("commentId")]?.takeIf { it.status == "VISIBLE" } ?: notFound("评论不存在")
        comment.status = when (need("action", "操作").uppercase()) {
            "HIDE" -> "HIDDEN"
            "DELETE" -> "DELETED"
            else -> badRequest("INVALID_ACTION", "不支持的操作")
        }
        st.audit(admin, "FORUM", "COMMENT_${s("action").uppercase()}", "COMMENT", comment.id, s("reason").ifEmpty { null })
        ForumFeed.publish(comment.postId)
        msg("操作已完成")
    }

    route("POST", "/v1/admin/forum/anonymous-author") {
        val admin = adminIn(MODERATORS)
        val r = st.reports[need("reportId", "举报")] ?: notFound("举报不存在")
        val (author, anonymous) = st.reportTargetAuthor(r)
        author ?: notFound("被举报内容已不存在")
        st.audit(admin, "FORUM", "TRACE_ANONYMOUS_AUTHOR", "REPORT", r.id, if (anonymous) "追溯匿名作者" else "内容非匿名")
        obj("displayName" to author.displayName, "role" to (ROLE_LABELS[author.role] ?: author.role), "userId" to author.id,
            "account" to author.account, "className" to st.className(author), "anonymous" to anonymous)
    }

    // ---- evaluation periods ------------------------------------------------------------------------------------
    route("GET", "/v1/admin/evaluation-periods") { admin(); st.periods.values.reversed().map { st.periodJson(it) } }

    route("POST", "/v1/admin/evaluation-periods") {
        val admin = adminIn(SEASON_MANAGERS)
        val key = need("periodKey", "评教名称")
        if (key.length < 2) badRequest("VALIDATION_FAILED", "评教名称至少 2 个字")
        val start = parseTime(need("startsAt", "开始时间")) ?: badRequest("INVALID_TIME", "开始时间格式不正确")
        val end = parseTime(need("deadlineAt", "截止时间")) ?: badRequest("INVALID_TIME", "截止时间格式不正确")
        if (!end.isAfter(start)) badRequest("INVALID_TIME_RANGE", "截止时间必须晚于开始时间")
        if (st.periods.values.any { it.periodKey == key }) conflict("DUPLICATE_PERIOD", "评教名称已存在")
        val period = Period(newId("ep"), key, start.iso(), end.iso())
        st.periods[period.id] = period
        st.audit(admin, "EVALUATION", "CREATE_PERIOD", "EVALUATION_PERIOD", period.id, key)
        msg("评教草稿已创建", st.periodJson(period))
    }

    route("POST", "/v1/admin/evaluation-periods/{id}/actions") {
        val admin = adminIn(SEASON_MANAGERS)
        val period = st.periods[p("id")] ?: notFound("评教不存在")
        val action = need("action", "操作").uppercase()
        val message = when (action to period.status) {
            "PUBLISH" to "DRAFT" -> {
                if (st.periods.values.any { it.status == "PUBLISHED" }) conflict("PERIOD_ALREADY_OPEN", "已有进行中的评教，请先关闭")
                period.status = "PUBLISHED"; "评教已发布"
            }
            "CLOSE" to "PUBLISHED" -> { reason(2); period.status = "CLOSED"; "评教已关闭" }
            "REVOKE_ANONYMOUS_APPROVALS" to "PUBLISHED", "REVOKE_ANONYMOUS_APPROVALS" to "CLOSED" -> { reason(2); "已撤销匿名汇总授权" }
            "DELETE" to "DRAFT" -> { st.periods.remove(period.id); "评教草稿已删除" }
            else -> if (action in setOf("PUBLISH", "CLOSE", "REVOKE_ANONYMOUS_APPROVALS", "DELETE")) conflict("ILLEGAL_STATE_TRANSITION", "当前状态（${period.status}）不允许该操作")
                else badRequest("INVALID_ACTION", "不支持的操作")
        }
        st.audit(admin, "EVALUATION", action, "EVALUATION_PERIOD", period.id, s("reason").ifEmpty { null })
        msg(message)
    }

    // ---- rank seasons ------------------------------------------------------------------------------------------
    route("GET", "/v1/admin/rank-seasons") { admin(); st.seasons.values.reversed().map { st.seasonJson(it) } }

    route("POST", "/v1/admin/rank-seasons") {
        val admin = adminIn(SEASON_MANAGERS)
        val action = need("action", "操作").uppercase()
        if (action == "CREATE") {
            val name = need("name", "赛季名称")
            val code = need("semesterCode", "学期编码").uppercase()
            val keys = listOf("placementStartsAt", "activeStartsAt", "lockingStartsAt", "settlementStartsAt", "publicReviewEndsAt")
            val times = keys.map { parseTime(s(it)) ?: badRequest("INVALID_TIME", "时间格式不正确：$it") }
            if (times.zipWithNext().any { (a, b) -> !b.isAfter(a) }) badRequest("INVALID_TIME_RANGE", "各阶段时间必须依次递增")
            if (st.seasons.values.any { it.semesterCode == code && it.status != "ARCHIVED" }) conflict("DUPLICATE_SEASON", "该学期已有赛季")
            val season = Season(newId("rs"), "$code-S${st.seasons.size + 1}", name, code, "NOT_STARTED", times[0].iso(), times[1].iso(),
                times[2].iso(), times[3].iso(), times[4].iso())
            st.seasons[season.id] = season
            st.audit(admin, "RANK", "CREATE_SEASON", "RANK_SEASON", season.id, name)
            return@route msg("赛季草稿已创建", st.seasonJson(season))
        }
        val season = st.seasons[need("seasonId", "赛季")] ?: notFound("赛季不存在")
        val (from, to) = SEASON_STEPS[action] ?: badRequest("INVALID_ACTION", "不支持的操作")
        if (season.status != from) conflict("ILLEGAL_STATE_TRANSITION", "赛季当前为 ${season.status}，不能执行 $action")
        val reason = reason(2)
        season.status = to
        season.writeFrozen = to !in setOf("NOT_STARTED", "PLACEMENT", "ACTIVE")
        season.updatedAt = stamp()
        st.audit(admin, "RANK", action, "RANK_SEASON", season.id, listOf(reason, s("confirmation")).filter { it.isNotEmpty() }.joinToString("；"))
        msg("赛季状态已更新", st.seasonJson(season))
    }

    route("POST", "/v1/admin/rank-seasons/{id}/actions/publish") {
        val admin = adminIn(SEASON_MANAGERS)
        val season = st.seasons[p("id")] ?: notFound("赛季不存在")
        if (season.status !in setOf("PUBLIC_REVIEW", "ENDED", "ARCHIVED")) conflict("ILLEGAL_STATE_TRANSITION", "赛季结算完成后才能发布")
        if (season.publishedAt != null) conflict("ALREADY_PUBLISHED", "赛季结果已发布")
        season.publishedAt = stamp(); season.updatedAt = season.publishedAt!!
        st.audit(admin, "RANK", "PUBLISH", "RANK_SEASON", season.id, reason(2))
        msg("赛季已发布", st.seasonJson(season))
    }

    route("GET", "/v1/admin/audit-logs") {
        val admin = admin()
        st.audits.asReversed().filter { admin.role !in setOf("COLLEGE_ADMIN", "TEMP_COLLEGE_ADMIN") || it.actorName == admin.displayName }.take(200).map {
            obj("id" to it.id, "source" to it.source, "action" to it.action, "outcome" to it.outcome, "actorDisplayName" to it.actorName,
                "actorRole" to it.actorRole, "targetType" to it.targetType, "targetId" to it.targetId, "detail" to it.detail, "createdAt" to it.createdAt)
        }
    }
}

/** Evaluation periods and rank seasons are managed by PLATFORM_ADMIN (or SUPER_ADMIN) and SCHOOL_ADMIN (pages 16 and 17). */
private val SEASON_MANAGERS = TOP_ADMINS + "SCHOOL_ADMIN"
