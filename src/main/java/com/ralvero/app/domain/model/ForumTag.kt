/*
 * Immutable forum tag keyed by a string id, with a name and a color.
 */
package com.ralvero.app.domain.model

data class ForumTag(
    val id: String,
    val name: String,
    val color: String = ""
)
