/*
 * Three-string value record; expiresAt stays raw text, not parsed into time.
 */
package com.ralvero.app.data.remote

data class RemoteTryOnSession(
    val sessionId: String,
    val petId: String,
    val expiresAt: String
)
