/*
 * Immutable email-binding state: loading, message or error, code-sent and completed flags.
 */
package com.ralvero.app.viewmodel

data class EmailBindingUiState(
    val isLoading: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val completed: Boolean = false,
    val codeSent: Boolean = false
)
