/*
 * Fetches the admin catalog through the view model's API client, using the token held from
 * construction.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteAdminCatalog
import com.ralvero.app.data.remote.getAdminCatalog

class CatalogLoader(
    private val model: OperationsViewModel,
    private val token: String
) {
    /**
     * Unlike the list loaders, a failed request gives null here, not an empty value.
     */
    suspend fun load(): RemoteAdminCatalog? =
        model.apiClient.getAdminCatalog(token).getOrNull()
}
