/*
 * Holds account deletion progress: a loading flag plus an optional message and error.
 */
package com.ralvero.app.viewmodel

data class AccountDeletionUiState(
    val isLoading: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
