/*
 * Fetches admin evaluation periods through the view model's API client, using the token supplied
 * at construction.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteEvaluationPeriod
import com.ralvero.app.data.remote.listAdminEvaluationPeriods

class EvaluationPeriodsLoader(
    private val model: OperationsViewModel,
    private val token: String
) {
    /**
     * A failed request gives an empty list, the same as having no periods.
     */
    suspend fun load(): List<RemoteEvaluationPeriod> =
        model.apiClient.listAdminEvaluationPeriods(token).getOrElse { emptyList() }
}
