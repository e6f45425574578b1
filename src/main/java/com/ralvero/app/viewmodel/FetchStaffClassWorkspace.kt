/*
 * Gets one staff class workspace, not a list, from apiClient with the token and returns that
 * Result unchanged.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteStaffClassWorkspace
import com.ralvero.app.data.remote.getStaffClassWorkspace

suspend fun OperationsViewModel.fetchStaffClassWorkspace(token: String): Result<RemoteStaffClassWorkspace> =
    apiClient.getStaffClassWorkspace(token)
