/*
 * Links one staff member to one class, carrying ids plus display names and codes for both.
 */
package com.ralvero.app.data.remote

/**
 * Leaving out assignedAt makes it null.
 */
data class RemoteStaffClassAssignment(
    val assignmentId: String,
    val staffUserId: String,
    val staffName: String,
    val staffNumber: String,
    val classId: String,
    val className: String,
    val classCode: String,
    val assignmentType: String,
    val assignedAt: String? = null,
)
