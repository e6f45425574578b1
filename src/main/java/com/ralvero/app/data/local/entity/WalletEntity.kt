package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by userId, so each user has at most one wallet. It starts at 100.
 */
@Entity(tableName = "wallets")
data class WalletEntity(
    @PrimaryKey val userId: Long,
    val balance: Int = 100
)
