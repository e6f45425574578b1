/*
 * Records one wallet change for a user, with a free-form type string and createdAt set at
 * construction.
 */
package com.ralvero.app.domain.model

data class WalletTransaction(
    val id: Long = 0,
    val userId: Long,
    val amount: Int,
    val type: String,
    val description: String,
    val createdAt: Long = System.currentTimeMillis()
)
