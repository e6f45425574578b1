package stubs

import java.time.LocalDate

// Leave requests: drafts, the student's submit/withdraw/cancel, the reviewers' approve/reject, detail with the
// approval history, the teacher's today view. Every change is pushed as a leave.* event to the student and the
// reviewers.

private val LEAVE_TYPES = setOf("SICK", "PERSONAL", "OFFICIAL", "BEREAVEMENT", "OTHER")
private val REVIEW_QUEUE = setOf("PENDING_APPROVAL", "CANCELLATION_PENDING")

/** Moves approved leaves along with the clock: APPROVED_PENDING_START -> ON_LEAVE -> COMPLETED. */
private fun State.advanceByTime() {
    val t = now()
    leaves.values.forEach { l ->
        val start = parseTime(l.startsAt) ?: return@forEach
        val end = parseTime(l.endsAt) ?: return@forEach
        val next = when {
            l.status in setOf("APPROVED_PENDING_START", "ON_LEAVE") && end <= t -> "COMPLETED"
            l.status == "APPROVED_PENDING_START" && start <= t -> "ON_LEAVE"
            else -> null
        }
        if (next != null) { l.status = next; l.version++ }
    }
}

private fun State.leaveRow(l: Leave): org.json.JSONObject {
    val student = users[l.studentId]
    return obj("id" to l.id, "leaveType" to l.leaveType, "startsAt" to l.startsAt, "endsAt" to l.endsAt, "status" to l.status,
        "version" to l.version, "reason" to l.reason, "studentName" to (student?.displayName ?: ""),
        "studentNumber" to (student?.account ?: ""), "className" to (student?.let { className(it) } ?: ""),
        "submittedAt" to (l.submittedAt ?: ""), "studentUserId" to l.studentId)
}

/** The student-facing summary of a status, as the detail's displayStatus. */
private fun displayStatus(status: String) = when (status) {
    "PENDING_APPROVAL", "SUPPLEMENT_REQUIRED" -> "PENDING"
    "APPROVED_PENDING_START", "ON_LEAVE", "CANCELLATION_PENDING" -> "ON_LEAVE"
    "DRAFT" -> "NONE"
    "REJECTED" -> "REJECTED"
    "COMPLETED" -> "COMPLETED"
    "WITHDRAWN", "CANCELLED", "REVOKED" -> "WITHDRAWN"
    else -> "NONE"
}

/** The leave status a student shows today (teacher lists and rosters): ON_LEAVE, PENDING or NONE. */
fun State.leaveStatusOf(studentId: String): String {
    advanceByTime()
    val mine = leaves.values.filter { it.studentId == studentId }
    return when {
        mine.any { it.status == "ON_LEAVE" } -> "ON_LEAVE"
        mine.any { it.status in REVIEW_QUEUE } -> "PENDING"
        else -> "NONE"
    }
}

private fun State.visibleTo(l: Leave, user: User) = l.studentId == user.id || canReview(user, user(l.studentId))

private fun State.leaveOf(id: String, user: User): Leave =
    leaves[id]?.takeIf { visibleTo(it, user) } ?: notFound("请假申请不存在")

/**
 * Pushes a leave change. A submission goes as leave.submitted to each reviewer alone (with the reviewer's own
 * pending count, for the approval notification) and as leave.updated to the student; other changes go to both.
 */
private fun State.emitLeave(l: Leave, eventType: String) {
    val student = user(l.studentId)
    val payload = { obj("status" to l.status, "studentUserId" to l.studentId, "studentName" to student.displayName,
        "leaveType" to l.leaveType, "startsAt" to l.startsAt, "endsAt" to l.endsAt,
        "leaveTime" to "${l.startsAt.take(16).replace('T', ' ')} 至 ${l.endsAt.take(16).replace('T', ' ')}") }
    val reviewers = if (l.status == "DRAFT") emptySet() else reviewersOf(student)
    if (eventType != "leave.submitted") {
        Realtime.emit(eventType, "LEAVE_REQUEST", l.id, l.version, payload(), reviewers + l.studentId)
        return
    }
    Realtime.emit("leave.updated", "LEAVE_REQUEST", l.id, l.version, payload(), setOf(l.studentId))
    reviewers.forEach { id ->
        val reviewer = user(id)
        val pending = leaves.values.count { it.status in REVIEW_QUEUE && canReview(reviewer, user(it.studentId)) }
        Realtime.emit(eventType, "LEAVE_REQUEST", l.id, l.version, payload().put("pendingCount", pending), setOf(id))
    }
}

private fun Call.readDraft(l: Leave?): Leave {
    val type = need("leaveType", "请假类型").uppercase()
    if (type !in LEAVE_TYPES) badRequest("INVALID_LEAVE_TYPE", "不支持的请假类型")
    val startsAt = need("startsAt", "开始时间")
    val endsAt = need("endsAt", "结束时间")
    val start = parseTime(startsAt) ?: badRequest("INVALID_TIME", "开始时间格式不正确，请使用 ISO 格式")
    val end = parseTime(endsAt) ?: badRequest("INVALID_TIME", "结束时间格式不正确，请使用 ISO 格式")
    if (!end.isAfter(start)) badRequest("INVALID_TIME_RANGE", "结束时间必须晚于开始时间")
    val reason = s("reason")
    if (reason.length < 2) badRequest("VALIDATION_FAILED", "请假原因至少 2 个字")
    val leave = l ?: Leave(newId("lv"), me.id, type, startsAt, endsAt, reason, body.optBoolean("leavesCampus"), s("emergencyContact"))
    leave.leaveType = type; leave.startsAt = start.iso(); leave.endsAt = end.iso(); leave.reason = reason
    leave.leavesCampus = body.optBoolean("leavesCampus"); leave.emergencyContact = s("emergencyContact")
    return leave
}

private val STATUS_LABELS = mapOf(
    "PENDING_APPROVAL" to "待审批", "APPROVED_PENDING_START" to "已批准·待生效", "ON_LEAVE" to "请假中", "REJECTED" to "已驳回",
    "CANCELLED" to "已取消", "WITHDRAWN" to "已撤回", "COMPLETED" to "已结束", "CANCELLATION_PENDING" to "取消审批中",
)

private fun mutation(l: Leave) = obj("id" to l.id, "status" to l.status, "version" to l.version)

fun leaveRoutes() {
    route("GET", "/v1/leave-requests") {
        val user = me
        st.advanceByTime()
        val list = when (q("scope").ifEmpty { "mine" }) {
            "mine" -> st.leaves.values.filter { it.studentId == user.id }
            "review" -> {
                if (user.role == "STUDENT") forbidden("当前角色无审批权限")
                st.leaves.values.filter { it.status != "DRAFT" && st.canReview(user, st.user(it.studentId)) }
                    .sortedByDescending { it.status in REVIEW_QUEUE }
            }
            else -> badRequest("INVALID_SCOPE", "不支持的查询范围")
        }
        list.sortedWith(compareByDescending<Leave> { it.status in REVIEW_QUEUE }.thenByDescending { it.submittedAt ?: it.createdAt }).map { st.leaveRow(it) }
    }

    route("POST", "/v1/leave-requests") {
        if (me.role != "STUDENT") forbidden("只有学生可以发起请假")
        val key = "leave-create:${me.id}:${s("clientRequestId")}"
        (st.idempotent[key] as? Leave)?.let { return@route mutation(it) }
        val leave = readDraft(null)
        st.leaves[leave.id] = leave
        if (s("clientRequestId").isNotEmpty()) st.idempotent[key] = leave
        st.emitLeave(leave, "leave.created")
        msg("草稿已保存", mutation(leave))
    }

    route("PUT", "/v1/leave-requests/{id}") {
        val leave = st.leaveOf(p("id"), me)
        if (leave.studentId != me.id) forbidden("只能修改自己的请假申请")
        if (leave.status !in setOf("DRAFT", "SUPPLEMENT_REQUIRED")) conflict("ILLEGAL_STATE_TRANSITION", "当前状态不允许修改")
        if (body.has("version") && body.optInt("version") != leave.version) conflict("VERSION_CONFLICT", "请假申请已被更新，请刷新后重试")
        readDraft(leave)
        leave.version++
        st.emitLeave(leave, "leave.updated")
        msg("请假申请已更新", mutation(leave))
    }

    route("GET", "/v1/leave-requests/{id}") {
        st.advanceByTime()
        val l = st.leaveOf(p("id"), me)
        val student = st.user(l.studentId)
        obj("id" to l.id, "studentName" to student.displayName, "studentNumber" to student.account, "className" to st.className(student),
            "leaveType" to l.leaveType, "startsAt" to l.startsAt, "endsAt" to l.endsAt, "reason" to l.reason,
            "leavesCampus" to l.leavesCampus, "emergencyContact" to l.emergencyContact.ifEmpty { null }, "status" to l.status,
            "displayStatus" to displayStatus(l.status), "version" to l.version, "submittedAt" to l.submittedAt,
            "approvedAt" to l.approvedAt, "cancelledAt" to l.cancelledAt,
            "approvalOpinions" to l.opinions.map {
                obj("action" to it.action, "opinion" to it.opinion, "fromStatus" to it.fromStatus, "toStatus" to it.toStatus,
                    "requestVersion" to it.requestVersion, "createdAt" to it.createdAt, "actorName" to st.users[it.actorId]?.displayName)
            })
    }

    route("POST", "/v1/leave-requests/{id}/{action}") {
        val user = me
        st.advanceByTime()
        val leave = st.leaveOf(p("id"), user)
        val action = p("action").lowercase()
        val key = "leave:${leave.id}:${s("idempotencyKey")}"
        (st.idempotent[key] as? org.json.JSONObject)?.let { return@route it }
        val student = action in setOf("submit", "withdraw", "cancel")
        if (student && leave.studentId != user.id) forbidden("只能操作自己的请假申请")
        if (!student && action in setOf("approve", "reject") && !st.canReview(user, st.user(leave.studentId))) forbidden("没有审批该请假的权限")
        if (body.has("version") && body.optInt("version") != leave.version) conflict("VERSION_CONFLICT", "请假申请已被更新，请刷新后重试")
        val opinion = s("opinion")
        val start = parseTime(leave.startsAt)
        val from = leave.status
        val (code, to) = when (action to from) {
            "submit" to "DRAFT", "submit" to "SUPPLEMENT_REQUIRED" -> "SUBMIT" to "PENDING_APPROVAL"
            "withdraw" to "PENDING_APPROVAL" -> "WITHDRAW" to "WITHDRAWN"
            "cancel" to "DRAFT", "cancel" to "APPROVED_PENDING_START" -> "CANCEL" to "CANCELLED"
            "cancel" to "ON_LEAVE" -> "REQUEST_CANCELLATION" to "CANCELLATION_PENDING"
            "approve" to "PENDING_APPROVAL" -> "APPROVE" to if (start != null && start <= now()) "ON_LEAVE" else "APPROVED_PENDING_START"
            "reject" to "PENDING_APPROVAL" -> "REJECT" to "REJECTED"
            "approve" to "CANCELLATION_PENDING" -> "CANCEL" to "CANCELLED"
            "reject" to "CANCELLATION_PENDING" -> "REJECT" to "ON_LEAVE"
            else -> if (action in setOf("submit", "withdraw", "cancel", "approve", "reject")) {
                conflict("ILLEGAL_STATE_TRANSITION", "当前状态（$from）不允许该操作")
            } else notFound("不支持的操作：$action")
        }
        if (action == "reject" && opinion.isEmpty()) badRequest("OPINION_REQUIRED", "驳回时请填写理由")
        leave.opinions += Opinion(code, opinion.ifEmpty { null }, from, to, leave.version, user.id)
        leave.status = to
        leave.version++
        when (to) {
            "PENDING_APPROVAL" -> leave.submittedAt = stamp()
            "APPROVED_PENDING_START", "ON_LEAVE" -> if (code == "APPROVE") leave.approvedAt = stamp()
            "CANCELLED" -> leave.cancelledAt = stamp()
        }
        val owner = st.user(leave.studentId)
        when (code) {
            "SUBMIT", "REQUEST_CANCELLATION" -> st.reviewersOf(owner).forEach {
                st.notify(it, if (code == "SUBMIT") "新的请假待审批" else "请假取消待审批",
                    "${owner.displayName}（${st.className(owner) ?: owner.account}）${leave.startsAt.take(16)} 至 ${leave.endsAt.take(16)}", "LEAVE_APPROVAL")
            }
            "APPROVE", "REJECT" -> st.notify(owner.id, if (to == "REJECTED") "请假申请未通过" else "请假审批结果",
                "你的请假申请状态已更新为：${STATUS_LABELS[to] ?: to}${if (opinion.isNotEmpty()) "，审批意见：$opinion" else ""}", "LEAVE")
            "CANCEL" -> if (user.id != owner.id) st.notify(owner.id, "请假已取消", "你的请假取消申请已通过", "LEAVE")
        }
        st.emitLeave(leave, "leave." + when (code) {
            "SUBMIT" -> "submitted"; "WITHDRAW" -> "withdrawn"; "CANCEL" -> "cancelled"
            "REQUEST_CANCELLATION" -> "cancellation_requested"; "APPROVE" -> "approved"; else -> "rejected"
        })
        val result = mutation(leave)
        if (s("idempotencyKey").isNotEmpty()) st.idempotent[key] = result
        Reply(result, "操作已提交")
    }

    route("GET", "/v1/teacher/leave-summary/today") {
        val user = me
        if (user.role !in STAFF_ROLES) forbidden("当前角色无法查看班级请假")
        st.advanceByTime()
        val today = LocalDate.now()
        st.staffClasses(user.id).mapNotNull { st.classes[it] }.map { c ->
            val ids = st.studentsOf(listOf(c.id)).map { it.id }.toSet()
            val mine = st.leaves.values.filter { it.studentId in ids && overlaps(it, today) }
            obj("classId" to c.id, "className" to c.name,
                "pendingStudentCount" to mine.filter { it.status in REVIEW_QUEUE }.map { it.studentId }.distinct().size,
                "approvedStudentCount" to mine.filter { it.status in setOf("APPROVED_PENDING_START", "ON_LEAVE", "COMPLETED") }.map { it.studentId }.distinct().size)
        }
    }

    route("GET", "/v1/teacher/counselor-assignments") {
        val user = me
        val ids = st.staffClasses(user.id, "COUNSELOR") + st.counselorScopes.filter { it.counselorId == user.id && it.scopeType == "CLASS" && it.status == "ACTIVE" }.map { it.scopeId }
        val classes = ids.distinct().mapNotNull { st.classes[it] }
        obj("hasCounselorCapability" to classes.isNotEmpty(),
            "classes" to classes.map { obj("classId" to it.id, "className" to it.name, "classCode" to it.code, "collegeName" to st.collegeName(it.collegeId)) })
    }

    route("GET", "/v1/teacher/leave-requests/today") {
        val user = me
        st.advanceByTime()
        val today = LocalDate.now()
        st.leaves.values.filter { l ->
            l.status != "DRAFT" && st.canReview(user, st.user(l.studentId)) && user.role in STAFF_ROLES &&
                (overlaps(l, today) || l.submittedAt?.startsWith(today.toString()) == true)
        }.sortedByDescending { it.submittedAt }.map { st.leaveRow(it) }
    }
}

private fun overlaps(l: Leave, day: LocalDate): Boolean {
    val start = parseTime(l.startsAt) ?: return false
    val end = parseTime(l.endsAt) ?: return false
    return start.toLocalDate() <= day && end.toLocalDate() >= day
}
