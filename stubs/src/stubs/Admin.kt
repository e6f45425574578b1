package stubs

import org.json.JSONObject

// Admin: users (search, create, review registrations, permanent admin roles), organisation catalogue (schools,
// colleges, classes, courses), counsellors, staff class assignments, temporary admins. Role gates follow the
// admin screens: PLATFORM_ADMIN (and SUPER_ADMIN, the same role) everywhere; SCHOOL_ADMIN for colleges/classes,
// staff, forum, temporary admins, evaluation periods and seasons; COLLEGE_ADMIN for staff in its college.

private val CATALOG_MANAGERS = TOP_ADMINS + "SCHOOL_ADMIN"
private val STAFF_MANAGERS = TOP_ADMINS + setOf("SCHOOL_ADMIN", "COLLEGE_ADMIN")
private val CREATABLE = mapOf(
    "PLATFORM_ADMIN" to setOf("STUDENT", "TEACHER", "COUNSELOR", "COLLEGE_ADMIN", "SCHOOL_ADMIN"),
    "SUPER_ADMIN" to setOf("STUDENT", "TEACHER", "COUNSELOR", "COLLEGE_ADMIN", "SCHOOL_ADMIN"),
    "SCHOOL_ADMIN" to setOf("STUDENT", "TEACHER", "COUNSELOR", "COLLEGE_ADMIN"),
    "COLLEGE_ADMIN" to setOf("STUDENT", "TEACHER", "COUNSELOR"),
)

fun Call.admin(): User = me.also { if (it.role !in ADMIN_ROLES) forbidden("仅管理员可用") }
fun Call.adminIn(roles: Set<String>): User = me.also { if (it.role !in roles) forbidden("当前角色没有该管理权限") }

/** Whether [admin] may manage things of [collegeId] (college admins only their own college). */
private fun inScope(admin: User, collegeId: String?) = admin.role !in setOf("COLLEGE_ADMIN", "TEMP_COLLEGE_ADMIN") || admin.collegeId == collegeId

private fun State.adminUserJson(u: User) = obj(
    "id" to u.id, "displayName" to u.displayName, "identityNumber" to u.account, "identityType" to u.identityType, "role" to u.role,
    "status" to u.status, "collegeName" to collegeName(u.collegeId), "className" to className(u), "email" to u.email, "createdAt" to u.createdAt)

private fun State.catalogItem(o: Org): JSONObject = obj(
    "id" to o.id, "code" to o.code, "name" to o.name, "status" to o.status, "createdAt" to o.createdAt,
    "subtitle" to when (o.type) {
        "SCHOOL" -> "学校代码 ${o.code}"
        "COLLEGE" -> "${school.name} · ${classes.values.count { it.collegeId == o.id && it.status == "ACTIVE" }} 个班级"
        else -> "${collegeName(o.collegeId) ?: "未绑定学院"} · ${o.enrollmentYear ?: "-"} 级 · ${studentsOf(listOf(o.id)).size} 人"
    })

private fun State.orgMap(type: String): LinkedHashMap<String, Org> = when (type.uppercase()) {
    "COLLEGE" -> colleges
    "CLASS" -> classes
    "SCHOOL" -> linkedMapOf(school.id to school)
    else -> badRequest("INVALID_TYPE", "不支持的组织类型")
}

private fun checkCatalogRole(admin: User, type: String) {
    if (!(admin.role in TOP_ADMINS || (admin.role == "SCHOOL_ADMIN" && type.uppercase() != "SCHOOL"))) forbidden("当前角色无法管理该类组织")
}

private fun State.createOrg(type: String, code: String, name: String, collegeId: String?, year: Int?): Org {
    if (code.isEmpty() || name.isEmpty()) badRequest("VALIDATION_FAILED", "请填写编码和名称")
    if (type == "SCHOOL") conflict("SINGLE_SCHOOL", "当前平台只接入了一所学校")
    val map = orgMap(type)
    if (map.values.any { it.code.equals(code, true) }) conflict("DUPLICATE_CODE", "编码 $code 已存在")
    if (type == "CLASS" && (collegeId == null || colleges[collegeId] == null)) badRequest("COLLEGE_NOT_FOUND", "请选择所属学院")
    val org = Org(newId(type.lowercase().take(3)), type, code, name, if (type == "CLASS") collegeId else null, year)
    map[org.id] = org
    return org
}

private fun State.staffWorkspace(admin: User) = obj(
    "candidates" to users.values.filter { it.role in STAFF_ROLES && it.status == "ACTIVE" && inScope(admin, it.collegeId) }.map {
        obj("id" to it.id, "displayName" to it.displayName, "account" to it.account, "role" to it.role, "schoolId" to school.id, "collegeName" to collegeName(it.collegeId))
    },
    "classes" to classes.values.filter { it.status == "ACTIVE" && inScope(admin, it.collegeId) }.map {
        obj("id" to it.id, "name" to it.name, "code" to it.code, "schoolId" to school.id, "collegeName" to collegeName(it.collegeId))
    },
    "assignments" to staff.filter { inScope(admin, classes[it.classId]?.collegeId) }.map { a ->
        val u = users[a.staffId]; val c = classes[a.classId]
        obj("assignmentId" to a.id, "staffUserId" to a.staffId, "staffName" to u?.displayName, "staffNumber" to u?.account,
            "classId" to a.classId, "className" to c?.name, "classCode" to c?.code, "assignmentType" to a.type, "assignedAt" to a.assignedAt)
    })

private fun Call.staffTarget(admin: User): Pair<User, List<String>> {
    val staffUser = st.users[need("staffUserId", "教职工")]?.takeIf { it.role in STAFF_ROLES } ?: notFound("教职工不存在")
    if (!inScope(admin, staffUser.collegeId)) forbidden("该教职工不在你的管理范围内")
    val classIds = body.strings("classIds")
    classIds.forEach { id -> val c = st.classes[id] ?: notFound("班级不存在"); if (!inScope(admin, c.collegeId)) forbidden("班级 ${c.name} 不在你的管理范围内") }
    return staffUser to classIds
}

private fun assignmentType(value: String, allowAll: Boolean = false): String = value.uppercase().also {
    if (it !in setOf("TEACHER", "COUNSELOR", "OBSERVER") && !(allowAll && it == "ALL")) badRequest("VALIDATION_FAILED", "不支持的授权类型")
}

private fun State.grantJson(g: TempGrant) = obj(
    "id" to g.id, "targetUserId" to g.targetUserId, "displayName" to users[g.targetUserId]?.displayName, "baseRole" to g.baseRole,
    "grantedRole" to g.grantedRole, "label" to g.label, "permissionScopes" to g.scopes, "tags" to g.tags, "startsAt" to g.startsAt,
    "expiresAt" to g.expiresAt.iso(), "status" to g.status)

private fun State.tempLog(admin: User, action: String, targetId: String) { tempLogs += TempLog(newId("tlog"), action, targetId, admin.displayName) }

fun adminRoutes() {
    // ---- users -------------------------------------------------------------------------------------------------
    route("GET", "/v1/admin/users") {
        val admin = admin()
        val status = q("status").uppercase(); val role = q("role").uppercase(); val query = q("q")
        st.users.values.filter { u ->
            (status.isEmpty() || u.status == status) && (role.isEmpty() || role == "ALL" || u.role == role) && inScope(admin, u.collegeId) &&
                (query.isEmpty() || u.displayName.contains(query, true) || u.account.contains(query, true) || u.email?.contains(query, true) == true)
        }.sortedByDescending { it.createdAt }.map { st.adminUserJson(it) }
    }

    route("POST", "/v1/admin/users") {
        val admin = admin()
        val allowed = CREATABLE[admin.role] ?: forbidden("当前角色无法创建账号")
        val rows = if (body.has("users")) body.optJSONArray("users").objects() else listOf(body)
        if (rows.isEmpty() || rows.size > 200) badRequest("VALIDATION_FAILED", "每次可创建 1-200 个账号")
        val created = mutableListOf<JSONObject>(); val failed = mutableListOf<JSONObject>()
        rows.forEachIndexed { i, row ->
            val number = row.optString("identityNumber").trim()
            val role = row.optString("role").trim().uppercase()
            val password = row.optString("password")
            val collegeId = row.optString("collegeId").trim().ifEmpty { if (admin.role == "COLLEGE_ADMIN") admin.collegeId else null }
            val problem = when {
                number.isEmpty() -> "登录标识不能为空"
                role !in allowed -> "无权创建角色 $role"
                password.length !in 12..16 -> "初始密码长度需为 12-16 位"
                st.users.values.any { it.account.equals(number, true) } -> "账号已存在"
                collegeId != null && collegeId !in st.colleges -> "学院不存在"
                !inScope(admin, collegeId) -> "不在管理范围内"
                else -> null
            }
            if (problem != null) failed += obj("target" to number.ifEmpty { "#${i + 1}" }, "message" to problem)
            else {
                val u = User(newId("u"), number, password, row.optString("displayName").trim().ifEmpty { number }, role,
                    mustChangePassword = true, collegeId = collegeId)
                st.users[u.id] = u
                created += obj("target" to number, "identityNumber" to number, "id" to u.id)
            }
        }
        st.audit(admin, "ADMIN", "CREATE_USERS", "USER", null, "成功 ${created.size} 个，失败 ${failed.size} 个")
        msg("已创建 ${created.size} 个账号", obj("createdCount" to created.size, "failedCount" to failed.size, "createdUsers" to created, "failedUsers" to failed))
    }

    route("POST", "/v1/admin/users/{userId}/review") {
        val admin = adminIn(CATALOG_MANAGERS + "COLLEGE_ADMIN")
        val u = st.users[p("userId")]?.takeIf { inScope(admin, it.collegeId) } ?: notFound("成员不存在")
        val action = need("action", "审核操作").uppercase()
        u.status = when (action) {
            "APPROVE" -> if (u.status == "PENDING_REVIEW") "ACTIVE" else conflict("ILLEGAL_STATE_TRANSITION", "该账号不在待审核状态")
            "REJECT" -> if (u.status == "PENDING_REVIEW") "REJECTED" else conflict("ILLEGAL_STATE_TRANSITION", "该账号不在待审核状态")
            "REVOKE" -> if (u.status == "ACTIVE") "DISABLED" else conflict("ILLEGAL_STATE_TRANSITION", "该账号当前不可撤销")
            else -> badRequest("INVALID_ACTION", "不支持的审核操作")
        }
        // Disabling signs the counsellor out and ends the active assignments, as the app's notice says.
        if (u.status == "DISABLED") {
            st.tokens.values.removeAll { it == u.id }
            st.counselorScopes.filter { it.counselorId == u.id }.forEach { it.status = "ENDED" }
            st.staff.removeAll { it.staffId == u.id && it.type == "COUNSELOR" }
        }
        st.audit(admin, "ADMIN", "REVIEW_$action", "USER", u.id, s("reason").ifEmpty { null })
        msg("审核已完成", st.adminUserJson(u))
    }

    route("POST", "/v1/admin/users/{userId}/admin-role") {
        val admin = adminIn(CATALOG_MANAGERS)
        val u = st.users[p("userId")]?.takeIf { it.status == "ACTIVE" } ?: notFound("成员不存在")
        if (u.id == admin.id) conflict("SELF_ROLE_CHANGE", "不能修改自己的管理员身份")
        when (need("action", "操作").uppercase()) {
            "GRANT" -> {
                val role = need("role", "管理员角色").uppercase()
                if (role !in setOf("COLLEGE_ADMIN", "SCHOOL_ADMIN")) badRequest("VALIDATION_FAILED", "只能授予学校或学院管理员")
                if (role == "SCHOOL_ADMIN" && admin.role !in TOP_ADMINS) forbidden("只有平台管理员可以授予学校管理员")
                if (u.role in ADMIN_ROLES) conflict("ALREADY_ADMIN", "${u.displayName} 已是管理员")
                if (role == "COLLEGE_ADMIN" && u.collegeId == null) badRequest("COLLEGE_NOT_FOUND", "该成员未绑定学院，无法授予学院管理员")
                u.roleBeforeAdmin = u.role; u.role = role
            }
            "REVOKE" -> {
                if (u.role !in setOf("COLLEGE_ADMIN", "SCHOOL_ADMIN")) conflict("NOT_ADMIN", "${u.displayName} 不是常设管理员")
                if (u.role == "SCHOOL_ADMIN" && admin.role !in TOP_ADMINS) forbidden("只有平台管理员可以撤销学校管理员")
                u.role = u.roleBeforeAdmin ?: "TEACHER"; u.roleBeforeAdmin = null
            }
            else -> badRequest("INVALID_ACTION", "不支持的操作")
        }
        st.tokens.values.removeAll { it == u.id }
        st.audit(admin, "ADMIN", "ADMIN_ROLE_${s("action").uppercase()}", "USER", u.id, u.role)
        msg("${u.displayName} 的角色已更新为${ROLE_LABELS[u.role] ?: u.role}")
    }

    // ---- organisations -----------------------------------------------------------------------------------------
    route("GET", "/v1/admin/organizations") {
        admin()
        obj("schoolName" to st.school.name, "schoolCode" to st.school.code, "schools" to st.schools.map { st.catalogItem(it) },
            "colleges" to st.colleges.values.map { st.catalogItem(it) }, "classes" to st.classes.values.map { st.catalogItem(it) },
            "courses" to st.courses.values.map { c ->
                obj("id" to c.id, "code" to c.code, "name" to c.name, "status" to "ACTIVE", "createdAt" to c.createdAt,
                    "subtitle" to "${c.term} · ${st.users[c.teacherId]?.displayName ?: "未分配教师"} · ${c.sessions.size} 个课次")
            })
    }

    route("POST", "/v1/admin/organizations") {
        val admin = me
        val type = need("type", "组织类型").uppercase()
        checkCatalogRole(admin, type)
        val org = st.createOrg(type, s("code"), s("name"), s("collegeId").ifEmpty { null }, body.optInt("enrollmentYear").takeIf { it > 0 })
        st.audit(admin, "ADMIN", "CREATE_$type", type, org.id, org.name)
        msg("已创建 ${org.name}", st.catalogItem(org))
    }

    route("POST", "/v1/admin/organizations/import") {
        val admin = adminIn(CATALOG_MANAGERS)
        val rows = body.optJSONArray("organizations").objects()
        if (rows.isEmpty()) badRequest("VALIDATION_FAILED", "没有可导入的数据")
        var imported = 0
        rows.forEach { r ->
            val type = r.optString("type").uppercase()
            checkCatalogRole(admin, type)
            val code = r.optString("code").trim()
            if (st.orgMap(type).values.any { it.code.equals(code, true) }) return@forEach
            val college = r.optString("collegeCode").trim().let { cc -> st.colleges.values.firstOrNull { it.code.equals(cc, true) } }
            st.createOrg(type, code, r.optString("name").trim(), college?.id, r.optString("enrollmentYear").trim().toIntOrNull())
            imported++
        }
        st.audit(admin, "ADMIN", "IMPORT_ORGANIZATIONS", null, null, "导入 $imported / ${rows.size} 条")
        msg("已导入 $imported 条", obj("importedCount" to imported))
    }

    route("PATCH", "/v1/admin/organizations/{type}/{id}") {
        val admin = me
        checkCatalogRole(admin, p("type"))
        val org = st.orgMap(p("type"))[p("id")] ?: notFound("组织不存在")
        org.name = need("name", "名称")
        st.audit(admin, "ADMIN", "RENAME_${org.type}", org.type, org.id, org.name)
        msg("已更新为 ${org.name}")
    }

    route("DELETE", "/v1/admin/organizations/{type}/{id}") {
        val admin = me
        checkCatalogRole(admin, p("type"))
        val org = st.orgMap(p("type"))[p("id")] ?: notFound("组织不存在")
        if (org.type == "SCHOOL") conflict("ORGANIZATION_IN_USE", "学校不能停用")
        val inUse = when (org.type) {
            "COLLEGE" -> st.classes.values.any { it.collegeId == org.id && it.status == "ACTIVE" }
            else -> st.studentsOf(listOf(org.id)).isNotEmpty()
        }
        if (inUse) conflict("ORGANIZATION_IN_USE", "${org.name} 下仍有${if (org.type == "COLLEGE") "班级" else "学生"}，无法停用")
        org.status = "DISABLED"
        st.staff.removeAll { it.classId == org.id }
        st.audit(admin, "ADMIN", "DISABLE_${org.type}", org.type, org.id, org.name)
        msg("已停用 ${org.name}")
    }

    // ---- counsellors -------------------------------------------------------------------------------------------
    route("GET", "/v1/admin/counselors") {
        val admin = admin()
        st.users.values.filter { it.role == "COUNSELOR" && inScope(admin, it.collegeId) }.map { u ->
            val scopes = st.counselorScopes.filter { it.counselorId == u.id }.map { obj("id" to it.id, "scopeType" to it.scopeType, "scopeId" to it.scopeId, "status" to it.status) } +
                st.staff.filter { it.staffId == u.id && it.type == "COUNSELOR" }.map { obj("id" to it.id, "scopeType" to "CLASS", "scopeId" to it.classId, "status" to "ACTIVE") }
            obj("id" to u.id, "account" to u.account, "displayName" to u.displayName, "email" to (u.email ?: ""), "collegeId" to (u.collegeId ?: ""),
                "status" to u.status, "assignments" to scopes)
        }
    }

    route("POST", "/v1/admin/counselors") {
        val admin = adminIn(STAFF_MANAGERS)
        val u = st.users[need("counselorUserId", "辅导员")]?.takeIf { it.role == "COUNSELOR" } ?: notFound("辅导员不存在")
        body.optJSONArray("assignments").objects().forEach { a ->
            val type = a.optString("scopeType").uppercase(); val id = a.optString("scopeId")
            val collegeId = when (type) {
                "CLASS" -> st.classes[id]?.collegeId ?: notFound("班级不存在")
                "COLLEGE" -> st.colleges[id]?.id ?: notFound("学院不存在")
                else -> badRequest("VALIDATION_FAILED", "不支持的范围类型")
            }
            if (!inScope(admin, collegeId)) forbidden("该范围不在你的管理范围内")
            if (st.counselorScopes.none { it.counselorId == u.id && it.scopeType == type && it.scopeId == id && it.status == "ACTIVE" }) {
                st.counselorScopes += CounselorScope(newId("cs"), u.id, type, id)
            }
        }
        st.audit(admin, "ADMIN", "ASSIGN_COUNSELOR", "USER", u.id, null)
        msg("辅导员范围已更新")
    }

    route("PATCH", "/v1/admin/counselors/{id}") {
        val admin = adminIn(STAFF_MANAGERS)
        val u = st.users[p("id")]?.takeIf { it.role == "COUNSELOR" && inScope(admin, it.collegeId) } ?: notFound("辅导员不存在")
        u.status = if (body.optBoolean("enabled")) "ACTIVE" else "DISABLED"
        // Disabling signs the counsellor out and ends the active assignments, as the app's notice says.
        if (u.status == "DISABLED") {
            st.tokens.values.removeAll { it == u.id }
            st.counselorScopes.filter { it.counselorId == u.id }.forEach { it.status = "ENDED" }
            st.staff.removeAll { it.staffId == u.id && it.type == "COUNSELOR" }
        }
        st.audit(admin, "ADMIN", if (u.status == "ACTIVE") "ENABLE_COUNSELOR" else "DISABLE_COUNSELOR", "USER", u.id, null)
        msg(if (u.status == "ACTIVE") "已启用" else "已停用")
    }

    // ---- staff classes -----------------------------------------------------------------------------------------
    route("GET", "/v1/admin/staff-classes") { st.staffWorkspace(admin()) }

    route("POST", "/v1/admin/staff-classes") {
        val admin = adminIn(STAFF_MANAGERS)
        val (staffUser, classIds) = staffTarget(admin)
        if (classIds.isEmpty()) badRequest("VALIDATION_FAILED", "请选择班级")
        val type = assignmentType(s("assignmentType"))
        val added = classIds.filter { id -> st.staff.none { it.staffId == staffUser.id && it.classId == id && it.type == type } }
        added.forEach { st.staff += StaffAssignment(newId("sa"), staffUser.id, it, type) }
        st.audit(admin, "ADMIN", "ASSIGN_STAFF_CLASSES", "USER", staffUser.id, "$type ${added.size} 个班级")
        msg("已为 ${staffUser.displayName} 新增 ${added.size} 个班级授权")
    }

    route("POST", "/v1/admin/staff-classes/revoke") {
        val admin = adminIn(STAFF_MANAGERS)
        val (staffUser, classIds) = staffTarget(admin)
        val type = assignmentType(s("assignmentType").ifEmpty { "ALL" }, allowAll = true)
        val all = body.optBoolean("revokeAll")
        val removed = st.staff.filter { a ->
            a.staffId == staffUser.id && inScope(admin, st.classes[a.classId]?.collegeId) && (type == "ALL" || a.type == type) && (all || a.classId in classIds)
        }
        if (removed.isEmpty()) conflict("NOTHING_TO_REVOKE", "没有可撤销的授权")
        st.staff.removeAll(removed.toSet())
        st.audit(admin, "ADMIN", "REVOKE_STAFF_CLASSES", "USER", staffUser.id, "撤销 ${removed.size} 条")
        msg("已撤销 ${removed.size} 条授权")
    }

    route("PUT", "/v1/admin/staff-classes") {
        val admin = adminIn(STAFF_MANAGERS)
        val (staffUser, classIds) = staffTarget(admin)
        val type = assignmentType(s("assignmentType"))
        val current = st.staff.filter { it.staffId == staffUser.id && it.type == type && inScope(admin, st.classes[it.classId]?.collegeId) }
        val removed = current.filter { it.classId !in classIds }
        st.staff.removeAll(removed.toSet())
        val added = classIds.filter { id -> current.none { it.classId == id } }
        added.forEach { st.staff += StaffAssignment(newId("sa"), staffUser.id, it, type) }
        st.audit(admin, "ADMIN", "SYNC_STAFF_CLASSES", "USER", staffUser.id, "$type +${added.size} -${removed.size}")
        msg("已同步：新增 ${added.size} 个，移除 ${removed.size} 个班级")
    }

    // ---- temporary admins --------------------------------------------------------------------------------------
    route("GET", "/v1/admin/temporary-grants") {
        admin()
        st.expireGrants()
        val query = q("q")
        obj("grants" to st.grants.values.reversed().map { st.grantJson(it) },
            "candidates" to if (query.isEmpty()) emptyList() else st.users.values.filter { u ->
                u.status == "ACTIVE" && u.role in STAFF_ROLES && (u.displayName.contains(query, true) || u.account.contains(query, true))
            }.take(20).map { obj("id" to it.id, "displayName" to it.displayName, "role" to it.role, "maskedAccount" to it.account.take(3) + "****") },
            "logs" to st.tempLogs.reversed().map { obj("id" to it.id, "action" to it.action, "targetId" to it.targetId, "operatorName" to it.operatorName, "createdAt" to it.createdAt) })
    }

    route("POST", "/v1/admin/temporary-grants") {
        val admin = adminIn(CATALOG_MANAGERS)
        val u = st.users[need("targetUserId", "成员")]?.takeIf { it.status == "ACTIVE" && it.role in STAFF_ROLES } ?: notFound("只能授予在职教职工")
        val role = need("grantedRole", "临时角色").uppercase()
        if (role !in setOf("TEMP_SCHOOL_ADMIN", "TEMP_COLLEGE_ADMIN")) badRequest("VALIDATION_FAILED", "不支持的临时角色")
        if (role == "TEMP_SCHOOL_ADMIN" && admin.role !in TOP_ADMINS) forbidden("只有平台管理员可以授予临时学校管理员")
        val hours = body.optInt("durationHours", 0)
        if (hours !in 1..2160) badRequest("VALIDATION_FAILED", "有效期需在 1-2160 小时之间")
        val g = TempGrant(newId("tg"), u.id, u.role, role, s("label").ifEmpty { "临时管理员" }, body.strings("permissionScopes"), emptyList(),
            stamp(), now().plusHours(hours.toLong()))
        st.grants[g.id] = g
        u.role = role
        st.tokens.values.removeAll { it == u.id }
        st.tempLog(admin, "GRANT", g.id)
        st.audit(admin, "ADMIN", "TEMP_GRANT", "USER", u.id, "${g.label}，$hours 小时")
        msg("已授予 ${u.displayName} ${ROLE_LABELS[role]}，有效 $hours 小时", st.grantJson(g))
    }

    fun Call.changeGrant(next: (TempGrant) -> String?): Reply {
        val admin = adminIn(CATALOG_MANAGERS)
        st.expireGrants()
        val g = st.grants[p("id")] ?: notFound("授权不存在")
        val u = st.users[g.targetUserId]
        val status = next(g)
        val label = when (status) {
            null -> { st.grants.remove(g.id); if (g.status == "ACTIVE") u?.role = g.baseRole; "已删除授权" }
            "ACTIVE" -> { if (g.expiresAt <= now()) conflict("GRANT_EXPIRED", "授权已过期"); u?.role = g.grantedRole; "已启用授权" }
            else -> { u?.role = g.baseRole; if (status == "REVOKED") "已撤销授权" else "已停用授权" }
        }
        if (status != null) g.status = status
        u?.let { user -> st.tokens.values.removeAll { it == user.id } }
        val action = when (status) { null -> "DELETE"; "ACTIVE" -> "ENABLE"; "DISABLED" -> "DISABLE"; else -> "REVOKE" }
        st.tempLog(admin, action, g.id)
        st.audit(admin, "ADMIN", "TEMP_GRANT_$action", "USER", g.targetUserId, g.label)
        return msg(label)
    }

    route("POST", "/v1/admin/temporary-grants/{id}/revoke") {
        changeGrant { g -> if (g.status in setOf("REVOKED", "EXPIRED")) conflict("ILLEGAL_STATE_TRANSITION", "授权已失效") else "REVOKED" }
    }

    route("PATCH", "/v1/admin/temporary-grants/{id}") {
        val action = s("action").uppercase()
        changeGrant { g ->
            when {
                action == "DISABLE" && g.status == "ACTIVE" -> "DISABLED"
                action == "ENABLE" && g.status == "DISABLED" -> "ACTIVE"
                action in setOf("DISABLE", "ENABLE") -> conflict("ILLEGAL_STATE_TRANSITION", "当前状态不允许该操作")
                else -> badRequest("INVALID_ACTION", "不支持的操作")
            }
        }
    }

    route("DELETE", "/v1/admin/temporary-grants/{id}") { changeGrant { null } }
}
