/*
 * Forwards the token to apiClient's rare pet species listing and returns that Result unchanged.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteRarePetSpecies
import com.ralvero.app.data.remote.listAdminRarePetSpecies

suspend fun OperationsViewModel.fetchAdminRarePets(token: String): Result<List<RemoteRarePetSpecies>> =
    apiClient.listAdminRarePetSpecies(token)
