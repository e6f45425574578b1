/*
 * Places a shop order for one item and returns a confirmation with the order number, or fixed
 * fallback text when the reply has no orderNo.
 */
package com.ralvero.app.data.remote

import java.util.UUID
import org.json.JSONObject

internal suspend fun QcmApiClient.purchasePetItem(token: String, itemId: String): Result<String> = runCatching {
    // Each call builds a new random UUID with its dashes removed and sends it as clientRequestId.
    val clientRequestId = UUID.randomUUID().toString().replace("-", "")
    val data = jsonRequest(
        path = "/v1/shop-orders",
        method = "POST",
        token = token,
        body = JSONObject()
            .put("itemId", itemId)
            .put("clientRequestId", clientRequestId),
    ).getJSONObject("data")
    "购买完成：${data.optString("orderNo", "订单已生成")}"
}
