/*
 * Holds a class's id, name and code, plus a college name that may be null.
 */
package com.ralvero.app.data.remote

data class RemoteCounselorClass(
    val classId: String,
    val className: String,
    val classCode: String,
    val collegeName: String?
)
