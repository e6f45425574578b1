/*
 * Immutable value linking one staff user to one class under an assignment type.
 */
package com.ralvero.app.ui.admin

data class StaffAssignmentDraft(
    val staffUserId: String,
    val staffName: String,
    val classId: String,
    val className: String,
    val assignmentType: String,
)
