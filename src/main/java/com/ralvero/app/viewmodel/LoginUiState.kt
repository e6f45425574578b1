/*
 * Immutable login screen state; the defaults describe an idle form with no error, role or success.
 */
package com.ralvero.app.viewmodel

data class LoginUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val isSuccess: Boolean = false,
    val userRole: String = "",
    val mustChangePassword: Boolean = false,
    val errorCode: String? = null
)
