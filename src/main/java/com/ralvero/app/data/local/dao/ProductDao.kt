/*
 * Room access to the product catalog. getAllActive groups active products by category, cheapest
 * first within each; getByCategory is unordered, findById ignores isActive, and insertAll upserts
 * with REPLACE.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvero.app.data.local.entity.ProductEntity

@Dao
interface ProductDao {
    @Query("SELECT * FROM products WHERE isActive = 1 ORDER BY category, price")
    suspend fun getAllActive(): List<ProductEntity>

    @Query("SELECT * FROM products WHERE category = :category AND isActive = 1")
    suspend fun getByCategory(category: String): List<ProductEntity>

    @Query("SELECT * FROM products WHERE id = :id")
    suspend fun findById(id: Long): ProductEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(products: List<ProductEntity>)
}
