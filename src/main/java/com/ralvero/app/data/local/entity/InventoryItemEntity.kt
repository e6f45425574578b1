package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A product a user owns. category repeats the product's category so equipping can clear the
 * category without a join.
 */
@Entity(tableName = "inventory_items")
data class InventoryItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val userId: Long,
    val productId: Long,
    val category: String,
    val isEquipped: Boolean = false
)
