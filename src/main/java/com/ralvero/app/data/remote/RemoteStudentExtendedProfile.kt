/*
 * Holds a student's extended profile as text fields, each defaulting to an empty string rather
 * than null.
 */
package com.ralvero.app.data.remote

data class RemoteStudentExtendedProfile(
    val classPosition: String = "",
    val competitionExperience: String = "",
    val campusExperience: String = "",
    val honors: String = "",
    val skills: String = "",
    val selfIntroduction: String = ""
)
