/*
 * Hands the token to apiClient to list admin evaluation periods and returns that Result unchanged.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteEvaluationPeriod
import com.ralvero.app.data.remote.listAdminEvaluationPeriods

suspend fun OperationsViewModel.fetchAdminEvaluationPeriods(token: String): Result<List<RemoteEvaluationPeriod>> =
    apiClient.listAdminEvaluationPeriods(token)
