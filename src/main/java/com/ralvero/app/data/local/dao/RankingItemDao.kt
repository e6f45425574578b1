/*
 * Room access to ranking rows of one rankType, scoped to a school or a college and returned by
 * stored rank ascending; insertAll with REPLACE overwrites conflicting rows, and nothing here
 * deletes old entries.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvero.app.data.local.entity.RankingItemEntity

@Dao
interface RankingItemDao {
    @Query("SELECT * FROM ranking_items WHERE rankType = :rankType AND schoolId = :schoolId ORDER BY rank ASC")
    suspend fun getByType(rankType: String, schoolId: Long): List<RankingItemEntity>

    @Query("SELECT * FROM ranking_items WHERE rankType = :rankType AND collegeId = :collegeId ORDER BY rank ASC")
    suspend fun getByTypeAndCollege(rankType: String, collegeId: Long): List<RankingItemEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<RankingItemEntity>)
}
