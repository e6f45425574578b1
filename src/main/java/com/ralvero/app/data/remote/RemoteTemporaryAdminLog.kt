/*
 * Immutable five-string record; createdAt is kept as unparsed text.
 */
package com.ralvero.app.data.remote

data class RemoteTemporaryAdminLog(
    val id: String,
    val action: String,
    val targetId: String,
    val operatorName: String,
    val createdAt: String
)
