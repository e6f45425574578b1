/*
 * Room access to course enrollments, read per student or per teacher and upserted in bulk with
 * REPLACE.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvero.app.data.local.entity.CourseEnrollmentEntity

@Dao
interface CourseEnrollmentDao {
    @Query("SELECT * FROM course_enrollments WHERE studentId = :studentId AND isActive = 1")
    suspend fun getByStudent(studentId: Long): List<CourseEnrollmentEntity>

    /**
     * Joins through courses, so only the enrollment's isActive is checked, not the course's; a
     * student enrolled in two of the teacher's courses appears twice.
     */
    @Query("""
        SELECT ce.* FROM course_enrollments ce
        INNER JOIN courses c ON ce.courseId = c.id
        WHERE c.teacherId = :teacherId AND ce.isActive = 1
    """)
    suspend fun getStudentsByTeacher(teacherId: Long): List<CourseEnrollmentEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(enrollments: List<CourseEnrollmentEntity>)
}
