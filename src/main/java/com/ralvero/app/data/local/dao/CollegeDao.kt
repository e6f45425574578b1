/*
 * Room access to colleges, returning only active ones; insertAll uses REPLACE, so a conflicting
 * row is overwritten instead of failing.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvero.app.data.local.entity.CollegeEntity

@Dao
interface CollegeDao {
    @Query("SELECT * FROM colleges WHERE schoolId = :schoolId AND isActive = 1")
    suspend fun getBySchool(schoolId: Long): List<CollegeEntity>

    @Query("SELECT * FROM colleges WHERE isActive = 1")
    suspend fun getAll(): List<CollegeEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(colleges: List<CollegeEntity>)
}
