/*
 * Room access to courses: lists by school, college or teacher, an all-active list, lookup by id
 * and bulk upsert. The lists skip rows with isActive = 0, and insertAll with REPLACE overwrites
 * any conflicting row.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvero.app.data.local.entity.CourseEntity

@Dao
interface CourseDao {
    @Query("SELECT * FROM courses WHERE schoolId = :schoolId AND isActive = 1")
    suspend fun getBySchool(schoolId: Long): List<CourseEntity>

    @Query("SELECT * FROM courses WHERE collegeId = :collegeId AND isActive = 1")
    suspend fun getByCollege(collegeId: Long): List<CourseEntity>

    @Query("SELECT * FROM courses WHERE teacherId = :teacherId AND isActive = 1")
    suspend fun getByTeacher(teacherId: Long): List<CourseEntity>

    @Query("SELECT * FROM courses WHERE isActive = 1")
    suspend fun getAll(): List<CourseEntity>

    /**
     * Unlike the lists, this ignores isActive, so an inactive course is still found; an unknown id
     * gives null.
     */
    @Query("SELECT * FROM courses WHERE id = :id")
    suspend fun findById(id: Long): CourseEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(courses: List<CourseEntity>)
}
