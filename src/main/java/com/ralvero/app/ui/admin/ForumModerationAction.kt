/*
 * Immutable value holding a forum moderation action's kind, target, action, reason and
 * description.
 */
package com.ralvero.app.ui.admin

data class ForumModerationAction(
    val kind: String,
    val targetId: String,
    val action: String,
    val reason: String,
    val description: String,
)
