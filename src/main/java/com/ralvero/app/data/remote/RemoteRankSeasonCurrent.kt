/*
 * Immutable snapshot of the current season's rank state, carrying its tier rules as a nested list.
 */
package com.ralvero.app.data.remote

/**
 * Only the four final fields are nullable, so callers must handle their absence; updatedAt is kept
 * as an unparsed String.
 */
data class RemoteRankSeasonCurrent(
    val seasonId: String,
    val seasonKey: String,
    val name: String,
    val semesterCode: String,
    val seasonStatus: String,
    val ruleVersion: Int,
    val seasonPoints: Int,
    val currentTier: String,
    val currentDivision: Int,
    val highestTier: String,
    val highestDivision: Int,
    val placementRemaining: Int,
    val finalPoints: Int?,
    val finalTier: String?,
    val finalDivision: Int?,
    val finalRank: Int?,
    val updatedAt: String,
    val tierRules: List<RemoteRankTierRule>,
)
