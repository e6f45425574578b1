/*
 * Holds one server event's identity, type, aggregate reference, version and JSON payload.
 */
package com.ralvero.app.realtime

import org.json.JSONObject

data class RealtimeEvent(
    val eventId: String,
    val eventType: String,
    val aggregateType: String,
    val aggregateId: String,
    val version: Int,
    val payload: JSONObject
)
