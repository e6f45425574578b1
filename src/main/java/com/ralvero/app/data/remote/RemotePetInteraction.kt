/*
 * Records one pet interaction: its action type, intimacy change and creation time.
 */
package com.ralvero.app.data.remote

data class RemotePetInteraction(
    val actionType: String,
    val intimacyDelta: Int,
    val createdAt: String
)
