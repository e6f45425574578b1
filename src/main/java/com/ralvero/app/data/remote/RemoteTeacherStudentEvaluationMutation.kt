package com.ralvero.app.data.remote

/**
 * The server's answer to a teacher evaluation submit or revision; revisionNo 1 is a first version.
 */
data class RemoteTeacherStudentEvaluationMutation(
    val id: String,
    val revisionNo: Int,
    val status: String = "",
)
