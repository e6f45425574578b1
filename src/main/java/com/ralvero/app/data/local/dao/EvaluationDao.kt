/*
 * Room access to evaluations, listed per student or per course newest teacherSubmittedAt first,
 * plus a one-month lookup and a plain insert.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralvero.app.data.local.entity.EvaluationEntity

@Dao
interface EvaluationDao {
    @Query("SELECT * FROM evaluations WHERE targetStudentId = :studentId ORDER BY teacherSubmittedAt DESC")
    suspend fun getByStudent(studentId: Long): List<EvaluationEntity>

    /**
     * LIMIT 1 without ORDER BY means that if several rows share student, course and monthTag,
     * which one comes back is not defined; null when none match.
     */
    @Query("SELECT * FROM evaluations WHERE targetStudentId = :studentId AND targetCourseId = :courseId AND monthTag = :month LIMIT 1")
    suspend fun getByStudentCourseAndMonth(studentId: Long, courseId: Long, month: String): EvaluationEntity?

    @Query("SELECT * FROM evaluations WHERE targetCourseId = :courseId ORDER BY teacherSubmittedAt DESC")
    suspend fun getByCourse(courseId: Long): List<EvaluationEntity>

    @Insert
    suspend fun insert(evaluation: EvaluationEntity): Long
}
