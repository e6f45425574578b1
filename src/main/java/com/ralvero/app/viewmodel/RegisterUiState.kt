/*
 * Holds loading, message and error values with no completed flag, starting as false and null.
 */
package com.ralvero.app.viewmodel

data class RegisterUiState(
    val isLoading: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
