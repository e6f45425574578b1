/*
 * Room access to users. Frozen users (isFrozen = 1) are left out of the school, role and
 * all-active lists, and setFrozen moves a user in or out of them.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvero.app.data.local.entity.UserEntity

@Dao
interface UserDao {
    /**
     * LIMIT 1 returns a single row even if several share an account; frozen users are still found,
     * as with findById.
     */
    @Query("SELECT * FROM users WHERE account = :account LIMIT 1")
    suspend fun findByAccount(account: String): UserEntity?

    @Query("SELECT * FROM users WHERE id = :id")
    suspend fun findById(id: Long): UserEntity?

    @Query("SELECT * FROM users WHERE schoolId = :schoolId AND isFrozen = 0")
    suspend fun getBySchool(schoolId: Long): List<UserEntity>

    /**
     * Unlike getBySchool, this also returns frozen users.
     */
    @Query("SELECT * FROM users WHERE collegeId = :collegeId AND schoolId = :schoolId")
    suspend fun getBySchoolAndCollege(schoolId: Long, collegeId: Long): List<UserEntity>

    @Query("SELECT * FROM users WHERE role = :role AND isFrozen = 0")
    suspend fun getByRole(role: String): List<UserEntity>

    @Query("SELECT * FROM users WHERE isFrozen = 0")
    suspend fun getAllActive(): List<UserEntity>

    /**
     * REPLACE overwrites a conflicting row instead of failing; the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(user: UserEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(users: List<UserEntity>)

    @Query("UPDATE users SET isFrozen = :frozen WHERE id = :userId")
    suspend fun setFrozen(userId: Long, frozen: Boolean)
}
