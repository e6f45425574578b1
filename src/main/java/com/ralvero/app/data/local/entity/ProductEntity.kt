package com.ralvero.app.data.local.entity

/**
 * createdAt defaults to the time each instance is constructed; id defaults to 0.
 */
data class ProductEntity(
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
