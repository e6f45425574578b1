/*
 * Immutable record of one past season; its four final fields are nullable and may be absent.
 */
package com.ralvero.app.data.remote

data class RemoteRankSeasonHistory(
    val seasonId: String,
    val seasonKey: String,
    val name: String,
    val semesterCode: String,
    val finalPoints: Int?,
    val finalTier: String?,
    val finalDivision: Int?,
    val finalRank: Int?,
)
