/*
 * Pairs a display name with a role, both non-null Strings.
 */
package com.ralvero.app.data.remote

data class RemoteAnonymousAuthor(
    val displayName: String,
    val role: String
)
