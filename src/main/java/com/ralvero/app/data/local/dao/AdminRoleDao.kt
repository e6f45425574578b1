/*
 * Room access to admin role assignments; only rows with active = 1 are returned, and deactivate
 * clears that flag instead of deleting, so the row remains but drops out of both reads.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralvero.app.data.local.entity.AdminRoleAssignmentEntity

@Dao
interface AdminRoleDao {
    @Query("SELECT * FROM admin_role_assignments WHERE active = 1")
    suspend fun getAllActive(): List<AdminRoleAssignmentEntity>

    @Query("SELECT * FROM admin_role_assignments WHERE userId = :userId AND active = 1")
    suspend fun getByUser(userId: Long): List<AdminRoleAssignmentEntity>

    @Insert
    suspend fun insert(assignment: AdminRoleAssignmentEntity): Long

    @Query("UPDATE admin_role_assignments SET active = 0 WHERE id = :id")
    suspend fun deactivate(id: Long)
}
