/*
 * Competition entry where every field has a default, so a no-argument instance starts with level
 * SCHOOL and status DRAFT.
 */
package com.ralvero.app.data.remote

data class RemoteCompetitionExperience(
    val id: String = "",
    val competitionName: String = "",
    val level: String = "SCHOOL",
    val category: String = "",
    val award: String = "",
    val awardDate: String = "",
    val teacher: String = "",
    val teamName: String = "",
    val contribution: String = "",
    val status: String = "DRAFT",
)
