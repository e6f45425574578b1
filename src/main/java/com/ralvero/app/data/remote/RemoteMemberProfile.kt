/*
 * Holds one member's profile as plain values, with nullable college, class and pet fields.
 */
package com.ralvero.app.data.remote

data class RemoteMemberProfile(
    val id: String,
    val displayName: String,
    val role: String,
    val identityType: String,
    val status: String,
    val collegeName: String?,
    val className: String?,
    val petName: String?,
    val petLevel: Int?,
    val createdAt: String
)
