/*
 * Room access to schools: list the active ones, find any by id whatever its isActive, and upsert
 * in bulk with REPLACE.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvero.app.data.local.entity.SchoolEntity

@Dao
interface SchoolDao {
    @Query("SELECT * FROM schools WHERE isActive = 1")
    suspend fun getAll(): List<SchoolEntity>

    @Query("SELECT * FROM schools WHERE id = :id")
    suspend fun findById(id: Long): SchoolEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(schools: List<SchoolEntity>)
}
