/*
 * Holds one user's wallet balance as an Int, starting at 100 unless given.
 */
package com.ralvero.app.domain.model

data class Wallet(
    val userId: Long,
    val balance: Int = 100
)
