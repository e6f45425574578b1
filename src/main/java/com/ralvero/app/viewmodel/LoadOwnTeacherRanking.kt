/*
 * Fetches the caller's own teacher ranking summary via apiClient, returning the Result exactly as
 * received.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteTeacherRankingSummary
import com.ralvero.app.data.remote.getOwnTeacherRanking

suspend fun OperationsViewModel.loadOwnTeacherRanking(token: String): Result<RemoteTeacherRankingSummary> {
    return apiClient.getOwnTeacherRanking(token)
}
