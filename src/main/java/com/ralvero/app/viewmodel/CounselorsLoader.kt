/*
 * Fetches the counselor list through the view model's API client, using the token held from
 * construction.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteCounselor
import com.ralvero.app.data.remote.listCounselors

class CounselorsLoader(
    private val model: OperationsViewModel,
    private val token: String
) {
    /**
     * A failed request gives an empty list rather than an exception.
     */
    suspend fun load(): List<RemoteCounselor> =
        model.apiClient.listCounselors(token).getOrElse { emptyList() }
}
