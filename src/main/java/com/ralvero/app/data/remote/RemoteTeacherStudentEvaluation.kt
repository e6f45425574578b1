package com.ralvero.app.data.remote

/**
 * One teacher evaluation of a student; dimensions maps each dimension key to its score.
 * Only ACTIVE records are current, older revisions keep another status.
 */
data class RemoteTeacherStudentEvaluation(
    val id: String,
    val evaluationType: String,
    val periodKey: String?,
    val dimensions: Map<String, Int>,
    val totalScore: Int,
    val comment: String?,
    val revisionNo: Int,
    val ruleVersion: Int,
    val status: String,
    val createdAt: String,
)
