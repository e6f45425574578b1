/*
 * Room access to items a user owns and whether each is equipped, addressed by userId and
 * productId.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralvero.app.data.local.entity.InventoryItemEntity

@Dao
interface InventoryDao {
    @Query("SELECT * FROM inventory_items WHERE userId = :userId")
    suspend fun getByUserId(userId: Long): List<InventoryItemEntity>

    @Query("SELECT * FROM inventory_items WHERE userId = :userId AND productId = :productId")
    suspend fun getByUserAndProduct(userId: Long, productId: Long): InventoryItemEntity?

    @Insert
    suspend fun insert(item: InventoryItemEntity): Long

    @Query("UPDATE inventory_items SET isEquipped = :isEquipped WHERE userId = :userId AND productId = :productId")
    suspend fun setEquipped(userId: Long, productId: Long, isEquipped: Boolean)

    /**
     * Clears equipped on every item of that category for the user; calling it before setEquipped
     * with true leaves only the new item equipped in that category.
     */
    @Query("UPDATE inventory_items SET isEquipped = 0 WHERE userId = :userId AND category = :category")
    suspend fun unequipCategory(userId: Long, category: String)
}
