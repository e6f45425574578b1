/*
 * Holds in one immutable value everything the admin workspace shows: users and the dashboard
 * summary, the catalog, evaluation periods, rank seasons, pending users, forum reports,
 * announcements, audit logs, rare pet data, temporary admin lists and staff class assignments,
 * plus a loading flag and message and error text.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteAdminAnnouncement
import com.ralvero.app.data.remote.RemoteAdminCatalog
import com.ralvero.app.data.remote.RemoteAdminRankSeason
import com.ralvero.app.data.remote.RemoteAdminUser
import com.ralvero.app.data.remote.RemoteAssignableClass
import com.ralvero.app.data.remote.RemoteAuditLog
import com.ralvero.app.data.remote.RemoteCounselor
import com.ralvero.app.data.remote.RemoteEvaluationPeriod
import com.ralvero.app.data.remote.RemoteForumReport
import com.ralvero.app.data.remote.RemoteMemberProfile
import com.ralvero.app.data.remote.RemoteRarePetSpecies
import com.ralvero.app.data.remote.RemoteStaffCandidate
import com.ralvero.app.data.remote.RemoteStaffClassAssignment
import com.ralvero.app.data.remote.RemoteTemporaryAdminCandidate
import com.ralvero.app.data.remote.RemoteTemporaryAdminGrant
import com.ralvero.app.data.remote.RemoteTemporaryAdminLog

/**
 * Every field has a default, so AdminWorkspaceUiState() is a valid empty state: not loading, all
 * lists empty, and catalog, message and error null. The catalog is the only data field that can be
 * null. As a data class, copy builds the next state by changing only the named fields, and equals
 * compares every field, including list contents.
 */
data class AdminWorkspaceUiState(
    val isLoading: Boolean = false,
    val users: List<RemoteAdminUser> = emptyList(),
    val summary: AdminDashboardSummary = AdminDashboardSummary(),
    val catalog: RemoteAdminCatalog? = null,
    val evaluationPeriods: List<RemoteEvaluationPeriod> = emptyList(),
    val rankSeasons: List<RemoteAdminRankSeason> = emptyList(),
    val pendingUsers: List<RemoteAdminUser> = emptyList(),
    val forumReports: List<RemoteForumReport> = emptyList(),
    val announcements: List<RemoteAdminAnnouncement> = emptyList(),
    val auditLogs: List<RemoteAuditLog> = emptyList(),
    val rarePetSpecies: List<RemoteRarePetSpecies> = emptyList(),
    val petGrantTargets: List<RemoteMemberProfile> = emptyList(),
    val temporaryAdminCandidates: List<RemoteTemporaryAdminCandidate> = emptyList(),
    val temporaryAdminGrants: List<RemoteTemporaryAdminGrant> = emptyList(),
    val temporaryAdminLogs: List<RemoteTemporaryAdminLog> = emptyList(),
    val counselors: List<RemoteCounselor> = emptyList(),
    val staffClassAssignments: List<RemoteStaffClassAssignment> = emptyList(),
    val staffClassCandidates: List<RemoteStaffCandidate> = emptyList(),
    val assignableClasses: List<RemoteAssignableClass> = emptyList(),
    val message: String? = null,
    val error: String? = null
)
