/*
 * Fetches admin rank seasons through the view model's API client, using the token held from
 * construction.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteAdminRankSeason
import com.ralvero.app.data.remote.listAdminRankSeasons

class RankSeasonsLoader(
    private val model: OperationsViewModel,
    private val token: String
) {
    /**
     * A failed request gives an empty list, the same as having no seasons.
     */
    suspend fun load(): List<RemoteAdminRankSeason> =
        model.apiClient.listAdminRankSeasons(token).getOrElse { emptyList() }
}
