/*
 * Hands the token to apiClient to list admin rank seasons and returns that Result unchanged.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteAdminRankSeason
import com.ralvero.app.data.remote.listAdminRankSeasons

suspend fun OperationsViewModel.fetchAdminRankSeasons(token: String): Result<List<RemoteAdminRankSeason>> =
    apiClient.listAdminRankSeasons(token)
