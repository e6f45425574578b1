/*
 * Reads and writes each user's wallet row and its transaction log through Room, keyed by user id;
 * balances are overwritten with values the caller computes, and transaction rows are appended
 * separately.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.ralvero.app.data.local.entity.WalletEntity
import com.ralvero.app.data.local.entity.WalletTransactionEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface WalletDao {

    /**
     * Returns null when the user has no wallet row.
     */
    @Query("SELECT * FROM wallets WHERE user_id = :userId")
    suspend fun getByUserId(userId: Long): WalletEntity?

    @Query("SELECT * FROM wallets WHERE user_id = :userId")
    fun getByUserIdFlow(userId: Long): Flow<WalletEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(wallet: WalletEntity)

    /**
     * Stores an absolute balance, not a delta; with no matching user_id nothing changes.
     */
    @Query("UPDATE wallets SET balance = :newBalance WHERE user_id = :userId")
    suspend fun updateBalance(userId: Long, newBalance: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTransaction(tx: WalletTransactionEntity): Long

    @Query("SELECT * FROM wallet_transactions WHERE user_id = :userId ORDER BY created_at DESC")
    suspend fun getTransactions(userId: Long): List<WalletTransactionEntity>
}
