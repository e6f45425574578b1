/*
 * Moves an admin rank season to another state by posting the action, picking the endpoint by
 * action type, then returning text chosen by the action name.
 */
package com.ralvero.app.data.remote

import org.json.JSONObject

suspend fun QcmApiClient.transitionAdminRankSeason(
    token: String,
    seasonId: String,
    action: String,
    reason: String,
    confirmation: String,
): Result<String> = runCatching {
    val body = JSONObject().put("reason", reason)
    // PUBLISH goes to the season's own publish endpoint with only the reason; every other action
    // goes to the shared endpoint with seasonId and action added.
    val path = if (action == "PUBLISH") {
        "/v1/admin/rank-seasons/$seasonId/actions/publish"
    } else {
        body
            .put("seasonId", seasonId)
            .put("action", action)
        // A blank confirmation is left out of the body.
        confirmation.takeIf { it.isNotBlank() }?.let { body.put("confirmation", it) }
        "/v1/admin/rank-seasons"
    }
    jsonRequest(path, "POST", token, body)
    // Any action not listed here still returns the generic update text.
    when (action) {
        "START_PLACEMENT" -> "赛季已进入定级阶段"
        "END" -> "赛季已结束"
        "START_LOCKING" -> "积分已冻结，进入结算核查"
        "START_REVIEW" -> "赛季结果已进入公示"
        "SETTLE" -> "赛季结算已完成"
        "ARCHIVE" -> "赛季已归档"
        "PUBLISH" -> "赛季已发布"
        "START_ACTIVE" -> "赛季已正式开始"
        else -> "赛季状态已更新"
    }
}
