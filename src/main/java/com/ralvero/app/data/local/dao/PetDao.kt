/*
 * Room access to pet profiles looked up by userId, read once or as a Flow that re-emits when the
 * table changes.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.ralvero.app.data.local.entity.PetEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PetDao {
    @Query("SELECT * FROM pet_profiles WHERE userId = :userId")
    suspend fun getByUserId(userId: Long): PetEntity?

    @Query("SELECT * FROM pet_profiles WHERE userId = :userId")
    fun getByUserIdFlow(userId: Long): Flow<PetEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(pet: PetEntity): Long

    @Update
    suspend fun update(pet: PetEntity)

    @Query("UPDATE pet_profiles SET nickname = :nickname WHERE userId = :userId")
    suspend fun updateNickname(userId: Long, nickname: String)
}
