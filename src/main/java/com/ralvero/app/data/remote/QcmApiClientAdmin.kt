/*
 * Each admin call here sends the caller's bearer token through jsonRequest and wraps everything in
 * runCatching, so a RemoteApiException, a network timeout or a JSONException from a missing "data"
 * field comes back as Result.failure rather than being thrown. Reads take the "data" object or
 * array and map each entry to a Remote* value with opt* defaults, so absent fields become empty
 * strings, zeros or a placeholder name instead of errors. Every id or type placed into a path goes
 * through urlEncoded first. The calls share no state and can run in any order.
 */
package com.ralvero.app.data.remote

import org.json.JSONArray
import org.json.JSONObject

// Admin workspace, people and structure: dashboard, users and roles, the organisation catalogue,
// counsellors, staff class assignments and temporary admin grants. Mutations return the text to
// show: the server's top-level message, or a fixed one when it sends none.

suspend fun QcmApiClient.getAdminDashboardSummary(token: String): Result<RemoteAdminDashboardSummary> = runCatching {
    // getJSONObject throws if "data" is missing or is not an object, which fails the whole call.
    // Each count that is present is read as is, and each one that is absent defaults to 0.
    val data = jsonRequest("/v1/admin/dashboard", token = token).getJSONObject("data")
    RemoteAdminDashboardSummary(
        totalUsers = data.optInt("totalUsers", 0),
        pendingReviewUsers = data.optInt("pendingReviewUsers", 0),
        schools = data.optInt("schools", 0),
        colleges = data.optInt("colleges", 0),
        classes = data.optInt("classes", 0),
        pendingLeaves = data.optInt("pendingLeaves", 0),
        teacherAppeals = data.optInt("teacherAppeals", 0),
        pendingGrowthSubmissions = data.optInt("pendingGrowthSubmissions", 0),
        activeRankSeasons = data.optInt("activeRankSeasons", 0),
    )
}

/** The second positional argument filters by status (e.g. "PENDING_REVIEW"); blank filters are left out. */
suspend fun QcmApiClient.listAdminUsers(
    token: String,
    status: String = "",
    query: String = "",
    role: String = "",
): Result<List<RemoteAdminUser>> = runCatching {
    // Only non-blank filters become query pairs. The query is trimmed and the other filters are
    // not. For example, status "PENDING_REVIEW", query " Li " and role "" give
    // "status=PENDING_REVIEW" and "q=Li".
    val params = listOfNotNull(
        status.takeIf { it.isNotBlank() }?.let { "status=${it.urlEncoded()}" },
        query.trim().takeIf { it.isNotBlank() }?.let { "q=${it.urlEncoded()}" },
        role.takeIf { it.isNotBlank() }?.let { "role=${it.urlEncoded()}" },
    )
    // No filters means no "?" at all. Otherwise the pairs are joined with "&", so the example
    // gives "?status=PENDING_REVIEW&q=Li".
    val suffix = if (params.isEmpty()) "" else params.joinToString("&", prefix = "?")
    val data = jsonRequest("/v1/admin/users$suffix", token = token).getJSONArray("data")
    // The list keeps the server's order. getJSONObject throws on an entry that is not an object,
    // so one bad entry fails the whole list rather than being skipped.
    List(data.length()) { index ->
        val item = data.getJSONObject(index)
        RemoteAdminUser(
            id = item.optString("id", ""),
            displayName = item.optString("displayName", "成员"),
            identityNumber = item.optString("identityNumber", ""),
            identityType = item.optString("identityType", ""),
            role = item.optString("role", ""),
            status = item.optString("status", ""),
            collegeName = item.optNullableString("collegeName"),
            className = item.optNullableString("className"),
        )
    }
}

/** action is GRANT or REVOKE of the admin role. */
suspend fun QcmApiClient.updateAdminUserRole(token: String, userId: String, action: String, role: String): Result<String> =
    runCatching {
        // The arguments are positional: path, method, token, body. The encoded userId stays a
        // single path segment even if it contains "/".
        jsonRequest(
            "/v1/admin/users/${userId.urlEncoded()}/admin-role",
            "POST",
            token,
            JSONObject().put("action", action).put("role", role),
        ).optString("message", "管理员角色已更新")
    }

suspend fun QcmApiClient.getAdminCatalog(token: String): Result<RemoteAdminCatalog> = runCatching {
    // A missing schools, colleges, classes or courses array yields an empty list through
    // parseCatalogItems, not a failure.
    val data = jsonRequest("/v1/admin/organizations", token = token).getJSONObject("data")
    RemoteAdminCatalog(
        schoolName = data.optString("schoolName", ""),
        schoolCode = data.optString("schoolCode", ""),
        schools = parseCatalogItems(data.optJSONArray("schools")),
        colleges = parseCatalogItems(data.optJSONArray("colleges")),
        classes = parseCatalogItems(data.optJSONArray("classes")),
        courses = parseCatalogItems(data.optJSONArray("courses")),
    )
}

/** The draft is sent as is: {type, code, name, schoolId?, collegeId?, enrollmentYear?}. */
suspend fun QcmApiClient.createOrganization(token: String, draft: JSONObject): Result<String> = runCatching {
    // The draft is neither trimmed nor checked here, so any field the caller puts in it reaches
    // the server unchanged.
    jsonRequest("/v1/admin/organizations", "POST", token, draft).optString("message", "组织已创建")
}

suspend fun QcmApiClient.updateOrganization(token: String, type: String, id: String, name: String): Result<String> =
    runCatching {
        // type and id are encoded separately, so each one stays its own path segment. Only the
        // name is trimmed before it is sent.
        jsonRequest(
            "/v1/admin/organizations/${type.urlEncoded()}/${id.urlEncoded()}",
            "PATCH",
            token,
            JSONObject().put("name", name.trim()),
        ).optString("message", "组织名称已更新")
    }

suspend fun QcmApiClient.deleteOrganization(token: String, type: String, id: String): Result<String> = runCatching {
    // DELETE with no body, so jsonRequest sets no Content-Type and does not open an output stream.
    jsonRequest("/v1/admin/organizations/${type.urlEncoded()}/${id.urlEncoded()}", "DELETE", token)
        .optString("message", "组织已停用")
}

/** Returns how many organisations the server imported. */
suspend fun QcmApiClient.importOrganizations(token: String, organizations: List<JSONObject>): Result<Int> = runCatching {
    // The list is wrapped as a JSON array under "organizations". If the reply's data has no
    // importedCount, the result falls back to the number of objects sent, e.g. 12 sent gives 12.
    jsonRequest(
        "/v1/admin/organizations/import",
        "POST",
        token,
        JSONObject().put("organizations", JSONArray(organizations)),
    ).getJSONObject("data").optInt("importedCount", organizations.size)
}

suspend fun QcmApiClient.listCounselors(token: String): Result<List<RemoteCounselor>> = runCatching {
    // Each counsellor carries its own assignments array, which is mapped in a nested loop.
    val data = jsonRequest("/v1/admin/counselors", token = token).getJSONArray("data")
    List(data.length()) { index ->
        val item = data.getJSONObject(index)
        // A counsellor with no "assignments" key gets an empty list rather than failing the call.
        val assignments = item.optJSONArray("assignments") ?: JSONArray()
        RemoteCounselor(
            id = item.optString("id", ""),
            account = item.optString("account", ""),
            displayName = item.optString("displayName", "辅导员"),
            email = item.optString("email", ""),
            collegeId = item.optString("collegeId", ""),
            status = item.optString("status", ""),
            assignments = List(assignments.length()) { position ->
                val assignment = assignments.getJSONObject(position)
                RemoteCounselorAssignment(
                    id = assignment.optString("id", ""),
                    scopeType = assignment.optString("scopeType", ""),
                    scopeId = assignment.optString("scopeId", ""),
                    status = assignment.optString("status", ""),
                )
            },
        )
    }
}

suspend fun QcmApiClient.setCounselorStatus(token: String, counselorId: String, enabled: Boolean): Result<Unit> =
    runCatching {
        // The reply body is ignored. Success is simply the absence of an exception, and the
        // server's message is not passed on.
        jsonRequest("/v1/admin/counselors/${counselorId.urlEncoded()}", "PATCH", token, JSONObject().put("enabled", enabled))
        Unit
    }

suspend fun QcmApiClient.getStaffClassWorkspace(token: String): Result<RemoteStaffClassWorkspace> = runCatching {
    // The data object holds three parallel arrays, which are read independently.
    val data = jsonRequest("/v1/admin/staff-classes", token = token).getJSONObject("data")
    // Each of the three arrays defaults to empty when absent, so one empty section does not fail
    // the workspace.
    val candidates = data.optJSONArray("candidates") ?: JSONArray()
    val classes = data.optJSONArray("classes") ?: JSONArray()
    val assignments = data.optJSONArray("assignments") ?: JSONArray()
    RemoteStaffClassWorkspace(
        candidates = List(candidates.length()) { index ->
            val item = candidates.getJSONObject(index)
            RemoteStaffCandidate(
                id = item.optString("id", ""),
                displayName = item.optString("displayName", "成员"),
                account = item.optString("account", ""),
                role = item.optString("role", ""),
                schoolId = item.optString("schoolId", ""),
                collegeName = item.optNullableString("collegeName"),
            )
        },
        classes = List(classes.length()) { index ->
            val item = classes.getJSONObject(index)
            // Assignable classes give collegeName as null rather than "" when the server omits it
            // or sends an empty string.
            RemoteAssignableClass(
                id = item.optString("id", ""),
                name = item.optString("name", ""),
                code = item.optString("code", ""),
                schoolId = item.optString("schoolId", ""),
                collegeName = item.optNullableString("collegeName"),
            )
        },
        assignments = List(assignments.length()) { index ->
            val item = assignments.getJSONObject(index)
            // assignedAt stays null when missing, so callers can tell "never recorded" apart from
            // a timestamp.
            RemoteStaffClassAssignment(
                assignmentId = item.optString("assignmentId", ""),
                staffUserId = item.optString("staffUserId", ""),
                staffName = item.optString("staffName", ""),
                staffNumber = item.optString("staffNumber", ""),
                classId = item.optString("classId", ""),
                className = item.optString("className", ""),
                classCode = item.optString("classCode", ""),
                assignmentType = item.optString("assignmentType", ""),
                assignedAt = item.optNullableString("assignedAt"),
            )
        },
    )
}

/**
 * POST adds classes. It shares its path with syncStaffClasses, which uses PUT instead.
 */
suspend fun QcmApiClient.assignStaffClasses(
    token: String,
    staffUserId: String,
    classIds: List<String>,
    assignmentType: String,
): Result<String> = runCatching {
    // classIds is sent as a JSON array. An empty list sends [], and what the server does with that
    // is up to it.
    val body = JSONObject()
        .put("staffUserId", staffUserId)
        .put("classIds", JSONArray(classIds))
        .put("assignmentType", assignmentType)
    jsonRequest("/v1/admin/staff-classes", "POST", token, body).optString("message", "班级授权已保存")
}

/** revokeAll ends every assignment of that type for the staff member, whatever classIds holds. */
suspend fun QcmApiClient.revokeStaffClasses(
    token: String,
    staffUserId: String,
    classIds: List<String>,
    assignmentType: String,
    revokeAll: Boolean,
): Result<String> = runCatching {
    // The body has the same shape as the assign request plus revokeAll, and it goes to a separate
    // /revoke path.
    val body = JSONObject()
        .put("staffUserId", staffUserId)
        .put("classIds", JSONArray(classIds))
        .put("assignmentType", assignmentType)
        .put("revokeAll", revokeAll)
    jsonRequest("/v1/admin/staff-classes/revoke", "POST", token, body).optString("message", "班级授权已撤销")
}

/** Makes the staff member's classes of that type exactly classIds. */
suspend fun QcmApiClient.syncStaffClasses(
    token: String,
    staffUserId: String,
    classIds: List<String>,
    staffType: String,
): Result<String> = runCatching {
    // staffType is written under the key "assignmentType", the same key assign and revoke use, so
    // the server reads all three requests alike.
    val body = JSONObject()
        .put("staffUserId", staffUserId)
        .put("classIds", JSONArray(classIds))
        .put("assignmentType", staffType)
    jsonRequest("/v1/admin/staff-classes", "PUT", token, body).optString("message", "班级分配已同步")
}

suspend fun QcmApiClient.createTemporaryAdminGrant(
    token: String,
    targetUserId: String,
    grantedRole: String,
    label: String,
    durationHours: Int,
    permissionScopes: List<String>,
): Result<String> = runCatching {
    // The label is trimmed. durationHours is sent exactly as given, with no lower bound applied
    // here.
    val body = JSONObject()
        .put("targetUserId", targetUserId)
        .put("grantedRole", grantedRole)
        .put("label", label.trim())
        .put("durationHours", durationHours)
        .put("permissionScopes", JSONArray(permissionScopes))
    jsonRequest("/v1/admin/temporary-grants", "POST", token, body).optString("message", "临时管理员已授权")
}

suspend fun QcmApiClient.revokeTemporaryAdminGrant(token: String, grantId: String): Result<String> = runCatching {
    // POST with no body, so the grant id in the path is the only input.
    jsonRequest("/v1/admin/temporary-grants/${grantId.urlEncoded()}/revoke", "POST", token)
        .optString("message", "临时管理员权限已收回")
}

/** action is ENABLE or DISABLE. */
suspend fun QcmApiClient.changeTemporaryAdminGrant(token: String, grantId: String, action: String): Result<String> =
    runCatching {
        // The grant id is encoded into the path and the action goes in the body. The fallback text
        // does not depend on the action.
        jsonRequest(
            "/v1/admin/temporary-grants/${grantId.urlEncoded()}",
            "PATCH",
            token,
            JSONObject().put("action", action),
        ).optString("message", "临时管理员状态已更新")
    }

suspend fun QcmApiClient.deleteTemporaryAdminGrant(token: String, grantId: String): Result<String> = runCatching {
    // DELETE removes the grant record, whereas revokeTemporaryAdminGrant posts to a /revoke
    // sub-path of the same grant.
    jsonRequest("/v1/admin/temporary-grants/${grantId.urlEncoded()}", "DELETE", token)
        .optString("message", "临时管理员记录已删除")
}

/**
 * Shared by all four catalogue lists in getAdminCatalog. A null array gives an empty list, and any
 * missing field in an item becomes "".
 */
private fun parseCatalogItems(array: JSONArray?): List<RemoteAdminCatalogItem> {
    if (array == null) return emptyList()
    return List(array.length()) { index ->
        val item = array.getJSONObject(index)
        RemoteAdminCatalogItem(
            id = item.optString("id", ""),
            code = item.optString("code", ""),
            name = item.optString("name", ""),
            status = item.optString("status", ""),
            subtitle = item.optString("subtitle", ""),
            createdAt = item.optString("createdAt", ""),
        )
    }
}
