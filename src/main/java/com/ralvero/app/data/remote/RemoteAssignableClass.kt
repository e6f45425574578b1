/*
 * Immutable record of a class that can be assigned, where collegeName may be null.
 */
package com.ralvero.app.data.remote

data class RemoteAssignableClass(
    val id: String,
    val name: String,
    val code: String,
    val schoolId: String,
    val collegeName: String?,
)
