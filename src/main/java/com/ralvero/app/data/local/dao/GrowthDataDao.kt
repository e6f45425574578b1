/*
 * Room access to per-user growth data, read once or as a Flow that emits again when the table
 * changes; insert with REPLACE overwrites any conflicting row.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvero.app.data.local.entity.GrowthDataEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface GrowthDataDao {
    @Query("SELECT * FROM growth_data WHERE userId = :userId")
    suspend fun getByUserId(userId: Long): GrowthDataEntity?

    @Query("SELECT * FROM growth_data WHERE userId = :userId")
    fun getByUserIdFlow(userId: Long): Flow<GrowthDataEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(data: GrowthDataEntity)
}
