/*
 * Carries one rank season's data, keeping status and every timestamp as unparsed Strings.
 */
package com.ralvero.app.data.remote

/**
 * Only publishedAt may be null; the generated equals and copy cover all fifteen fields.
 */
data class RemoteAdminRankSeason(
    val id: String,
    val seasonKey: String,
    val name: String,
    val semesterCode: String,
    val status: String,
    val placementStartsAt: String,
    val activeStartsAt: String,
    val lockingStartsAt: String,
    val settlementStartsAt: String,
    val publicReviewEndsAt: String,
    val ruleVersion: Int,
    val writeFrozen: Boolean,
    val participantCount: Int,
    val updatedAt: String,
    val publishedAt: String?
)
