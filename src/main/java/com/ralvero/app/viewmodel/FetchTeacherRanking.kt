/*
 * Returns the teacher's own ranking summary as the client's Result, without unwrapping it or
 * substituting a default on failure.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteTeacherRankingSummary
import com.ralvero.app.data.remote.getOwnTeacherRanking

internal suspend fun OperationsViewModel.fetchTeacherRanking(token: String): Result<RemoteTeacherRankingSummary> {
    return apiClient.getOwnTeacherRanking(token)
}
