/*
 * Immutable value pairing one staff user and assignment type with several class ids.
 */
package com.ralvero.app.ui.admin

data class StaffBatchRevokeDraft(
    val staffUserId: String,
    val staffName: String,
    val assignmentType: String,
    val classIds: List<String>,
)
