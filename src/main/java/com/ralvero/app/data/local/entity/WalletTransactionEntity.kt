package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Many rows per user, with an own generated id. createdAt is taken at construction, not at insert.
 */
@Entity(tableName = "wallet_transactions")
data class WalletTransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val userId: Long,
    val amount: Int,
    val type: String,
    val description: String,
    val createdAt: Long = System.currentTimeMillis()
)
