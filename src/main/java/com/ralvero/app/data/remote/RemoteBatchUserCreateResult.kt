/*
 * Result of a batch user creation, holding counts and target lists for successes and failures.
 */
package com.ralvero.app.data.remote

data class RemoteBatchUserCreateResult(
    val createdCount: Int,
    val failedCount: Int,
    val successfulTargets: List<String>,
    val failedTargets: List<String>,
)
