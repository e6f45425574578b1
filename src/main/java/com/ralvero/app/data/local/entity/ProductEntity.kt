/*
 * Maps a product to a Room row in the products table; only name, price and category have no
 * default.
 */
package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With id left at 0, Room generates the key on insert, and createdAt holds construction time in
 * epoch milliseconds.
 */
@Entity(tableName = "products")
data class ProductEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val description: String = "",
    val price: Int,
    val category: String,
    val type: String = "",
    val imageEmoji: String = "🐱",
    val isActive: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
