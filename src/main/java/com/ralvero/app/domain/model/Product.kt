/*
 * Describes one sellable item; only name, price and category must be given, and the rest have
 * defaults.
 */
package com.ralvero.app.domain.model

data class Product(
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
