/*
 * Fetches the admin list of rare pet species through the view model's API client and stored token.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteRarePetSpecies
import com.ralvero.app.data.remote.listAdminRarePetSpecies

class RarePetsLoader(
    private val model: OperationsViewModel,
    private val token: String
) {
    /**
     * A failed request gives an empty list rather than an exception.
     */
    suspend fun load(): List<RemoteRarePetSpecies> =
        model.apiClient.listAdminRarePetSpecies(token).getOrElse { emptyList() }
}
