/*
 * Holds loading, message, error and completed values, which start as false, null, null and false.
 */
package com.ralvero.app.viewmodel

data class PasswordResetUiState(
    val isLoading: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val completed: Boolean = false
)
