/*
 * Each call here either reads an admin list from a /v1/admin path or posts one action to it,
 * sending the caller's bearer token and returning a Result, so server errors and malformed replies
 * never throw. List readers build one Remote* value per "data" entry in server order, using
 * defaults for absent fields. Mutations send a small JSON body and return the reply's top-level
 * message or a fixed text. Some fallback texts depend on the action sent. The calls keep no state
 * between them.
 */
package com.ralvero.app.data.remote

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Admin workspace, content and records: evaluation periods, rank seasons, forum reports,
// announcements, the audit log, rare pets and coin adjustments.

suspend fun QcmApiClient.listAdminEvaluationPeriods(token: String): Result<List<RemoteEvaluationPeriod>> = runCatching {
    // A missing "data" array or a non-object entry fails the whole call. submissionCount and
    // eligibleCount default to 0.
    val data = jsonRequest("/v1/admin/evaluation-periods", token = token).getJSONArray("data")
    List(data.length()) { index ->
        val item = data.getJSONObject(index)
        RemoteEvaluationPeriod(
            id = item.optString("id", ""),
            periodKey = item.optString("periodKey", ""),
            startsAt = item.optString("startsAt", ""),
            deadlineAt = item.optString("deadlineAt", ""),
            status = item.optString("status", ""),
            submissionCount = item.optInt("submissionCount", 0),
            eligibleCount = item.optInt("eligibleCount", 0),
        )
    }
}

suspend fun QcmApiClient.createAdminEvaluationPeriod(
    token: String,
    periodKey: String,
    startsAt: String,
    deadlineAt: String,
): Result<String> = runCatching {
    // Only periodKey is trimmed. startsAt and deadlineAt are sent exactly in the format the caller
    // built.
    val body = JSONObject().put("periodKey", periodKey.trim()).put("startsAt", startsAt).put("deadlineAt", deadlineAt)
    jsonRequest("/v1/admin/evaluation-periods", "POST", token, body).optString("message", "评教周期已创建")
}

/** action is PUBLISH, CLOSE, REVOKE_ANONYMOUS_APPROVALS or DELETE; reason is sent even when empty. */
suspend fun QcmApiClient.transitionAdminEvaluationPeriod(
    token: String,
    periodId: String,
    action: String,
    reason: String,
): Result<String> = runCatching {
    // The period id is encoded into the path, and the action and trimmed reason go in the body.
    jsonRequest(
        "/v1/admin/evaluation-periods/${periodId.urlEncoded()}/actions",
        "POST",
        token,
        JSONObject().put("action", action).put("reason", reason.trim()),
    ).optString("message", "评教周期已更新")
}

suspend fun QcmApiClient.listAdminRankSeasons(token: String): Result<List<RemoteAdminRankSeason>> = runCatching {
    // ruleVersion defaults to 1 and writeFrozen to false when the server omits them. publishedAt
    // stays null until present.
    val data = jsonRequest("/v1/admin/rank-seasons", token = token).getJSONArray("data")
    List(data.length()) { index ->
        val item = data.getJSONObject(index)
        RemoteAdminRankSeason(
            id = item.optString("id", ""),
            seasonKey = item.optString("seasonKey", ""),
            name = item.optString("name", ""),
            semesterCode = item.optString("semesterCode", ""),
            status = item.optString("status", ""),
            placementStartsAt = item.optString("placementStartsAt", ""),
            activeStartsAt = item.optString("activeStartsAt", ""),
            lockingStartsAt = item.optString("lockingStartsAt", ""),
            settlementStartsAt = item.optString("settlementStartsAt", ""),
            publicReviewEndsAt = item.optString("publicReviewEndsAt", ""),
            ruleVersion = item.optInt("ruleVersion", 1),
            writeFrozen = item.optBoolean("writeFrozen", false),
            participantCount = item.optInt("participantCount", 0),
            updatedAt = item.optString("updatedAt", ""),
            publishedAt = item.optNullableString("publishedAt"),
        )
    }
}

/** Creates a draft season; it shares the endpoint with transitionAdminRankSeason, told apart by action CREATE. */
suspend fun QcmApiClient.createAdminRankSeason(
    token: String,
    name: String,
    semesterCode: String,
    placementStartsAt: String,
    activeStartsAt: String,
    lockingStartsAt: String,
    settlementStartsAt: String,
    publicReviewEndsAt: String,
): Result<String> = runCatching {
    // name and semesterCode are trimmed. The five phase timestamps are passed through untouched,
    // and their order is not checked here.
    val body = JSONObject()
        .put("action", "CREATE")
        .put("name", name.trim())
        .put("semesterCode", semesterCode.trim())
        .put("placementStartsAt", placementStartsAt)
        .put("activeStartsAt", activeStartsAt)
        .put("lockingStartsAt", lockingStartsAt)
        .put("settlementStartsAt", settlementStartsAt)
        .put("publicReviewEndsAt", publicReviewEndsAt)
    jsonRequest("/v1/admin/rank-seasons", "POST", token, body).optString("message", "赛季草稿已创建")
}

suspend fun QcmApiClient.listAdminForumReports(token: String): Result<List<RemoteForumReport>> = runCatching {
    // A report with no targetType is treated as a POST report. The reporter name falls back to a
    // placeholder.
    val data = jsonRequest("/v1/admin/forum/reports", token = token).getJSONArray("data")
    List(data.length()) { index ->
        val item = data.getJSONObject(index)
        RemoteForumReport(
            id = item.optString("id", ""),
            targetType = item.optString("targetType", "POST"),
            targetId = item.optString("targetId", ""),
            reasonCode = item.optString("reasonCode", ""),
            reasonDetail = item.optNullableString("reasonDetail"),
            status = item.optString("status", ""),
            reporterDisplayName = item.optString("reporterDisplayName", "成员"),
            reporterRole = item.optString("reporterRole", ""),
            createdAt = item.optString("createdAt", ""),
        )
    }
}

/** The admin's view of sent announcements; the text comes under "body" here, not "content". */
suspend fun QcmApiClient.listAdminAnnouncements(token: String): Result<List<RemoteAdminAnnouncement>> = runCatching {
    // The body is taken from "body", then from "content", then "". An entry with neither key shows
    // empty text.
    val data = jsonRequest("/v1/admin/notifications", token = token).getJSONArray("data")
    List(data.length()) { index ->
        val item = data.getJSONObject(index)
        RemoteAdminAnnouncement(
            id = item.optString("id", ""),
            title = item.optString("title", ""),
            body = item.optString("body", item.optString("content", "")),
            notificationType = item.optString("notificationType", ""),
            audience = item.optString("audience", ""),
            highlightText = item.optNullableString("highlightText"),
            backgroundColor = item.optNullableString("backgroundColor"),
            accentColor = item.optNullableString("accentColor"),
            imageUrls = item.optJSONArray("imageUrls").toStringList(),
            status = item.optString("status", ""),
            expiresAt = item.optNullableString("expiresAt"),
            cancelledAt = item.optNullableString("cancelledAt"),
            recipientCount = item.optInt("recipientCount", 0),
            createdAt = item.optString("createdAt", ""),
        )
    }
}

/** action is CANCEL, or EXTEND by durationHours (at least 1). */
suspend fun QcmApiClient.updateAdminAnnouncement(
    token: String,
    announcementId: String,
    action: String,
    durationHours: Int,
): Result<String> = runCatching {
    // durationHours is raised to at least 1 and is sent even for CANCEL. For example, 0 or -5
    // becomes 1. The fallback text is chosen by whether the action is CANCEL.
    jsonRequest(
        "/v1/admin/notifications/${announcementId.urlEncoded()}",
        "PATCH",
        token,
        JSONObject().put("action", action).put("durationHours", durationHours.coerceAtLeast(1)),
    ).optString("message", if (action == "CANCEL") "公告已撤回" else "公告有效期已延长")
}

suspend fun QcmApiClient.listAdminAuditLogs(token: String): Result<List<RemoteAuditLog>> = runCatching {
    // outcome, targetType, targetId and detail are null when absent or empty, while
    // actorDisplayName falls back to a placeholder.
    val data = jsonRequest("/v1/admin/audit-logs", token = token).getJSONArray("data")
    List(data.length()) { index ->
        val item = data.getJSONObject(index)
        RemoteAuditLog(
            id = item.optString("id", ""),
            source = item.optString("source", ""),
            action = item.optString("action", ""),
            outcome = item.optNullableString("outcome"),
            actorDisplayName = item.optString("actorDisplayName", "管理员"),
            actorRole = item.optString("actorRole", ""),
            targetType = item.optNullableString("targetType"),
            targetId = item.optNullableString("targetId"),
            detail = item.optNullableString("detail"),
            createdAt = item.optString("createdAt", ""),
        )
    }
}

suspend fun QcmApiClient.listAdminRarePetSpecies(token: String): Result<List<RemoteRarePetSpecies>> = runCatching {
    // Each species is read with empty-string defaults for id, name and description.
    val data = jsonRequest("/v1/admin/rare-pets", token = token).getJSONArray("data")
    List(data.length()) { index ->
        val item = data.getJSONObject(index)
        RemoteRarePetSpecies(
            id = item.optString("id", ""),
            name = item.optString("name", ""),
            description = item.optString("description", ""),
        )
    }
}

/** Grants the rare species to the member, or takes it back with action REVOKE. */
suspend fun QcmApiClient.grantRarePet(
    token: String,
    userId: String,
    speciesId: String,
    action: String = "GRANT",
): Result<String> = runCatching {
    // action defaults to GRANT. Any action other than REVOKE selects the grant fallback text.
    val body = JSONObject().put("userId", userId).put("speciesId", speciesId).put("action", action)
    jsonRequest("/v1/admin/rare-pets/grants", "POST", token, body)
        .optString("message", if (action == "REVOKE") "稀有宠物已收回" else "稀有宠物已发放")
}

/** Members an admin may grant pets or coins to; a numeric query may match several students. */
suspend fun QcmApiClient.searchPetGrantTargets(accessToken: String, query: String): Result<List<RemoteMemberProfile>> =
    runCatching {
        // The query is trimmed and encoded. A blank query still sends "q=" with an empty value,
        // and each entry is mapped by parseMemberProfile.
        val data = jsonRequest("/v1/admin/pet-grant-targets?q=${query.trim().urlEncoded()}", token = accessToken)
            .getJSONArray("data")
        List(data.length()) { parseMemberProfile(data.getJSONObject(it)) }
    }

/** action is ADD or DEDUCT; amount is the positive number of coins. */
suspend fun QcmApiClient.adjustAdminWallet(
    token: String,
    userId: String,
    action: String,
    amount: Int,
    reason: String,
): Result<String> = runCatching {
    // amount and reason are sent unchecked and untrimmed. Every call generates a fresh random UUID
    // with its hyphens removed (32 hex characters), so two calls never share a clientRequestId.
    val body = JSONObject()
        .put("userId", userId)
        .put("action", action)
        .put("amount", amount)
        .put("reason", reason)
        .put("clientRequestId", UUID.randomUUID().toString().replace("-", ""))
    jsonRequest("/v1/admin/wallet-adjustments", "POST", token, body).optString("message", "撒币余额已调整")
}
