/*
 * Pairs a forum category's id with its name and code, all held as plain strings.
 */
package com.ralvero.app.data.remote

data class RemoteForumCategory(
    val id: String,
    val name: String,
    val code: String,
)
