/*
 * Holds one balance row per user, keyed by user_id; new rows start at 100.
 */
package com.ralvero.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "wallets")
data class WalletEntity(
    @ColumnInfo(name = "user_id")
    @PrimaryKey val userId: Long,
    val balance: Int = 100
)
