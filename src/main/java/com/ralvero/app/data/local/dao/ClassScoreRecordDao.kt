/*
 * Room access to class score records, looked up by student, course or scoredBy teacher. Only the
 * per-student list is ordered, newest scoredAt first; the course and teacher lists have no ORDER
 * BY.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralvero.app.data.local.entity.ClassScoreRecordEntity

@Dao
interface ClassScoreRecordDao {
    @Query("SELECT * FROM class_score_records WHERE studentId = :studentId ORDER BY scoredAt DESC")
    suspend fun getByStudent(studentId: Long): List<ClassScoreRecordEntity>

    @Query("SELECT * FROM class_score_records WHERE courseId = :courseId")
    suspend fun getByCourse(courseId: Long): List<ClassScoreRecordEntity>

    @Query("SELECT * FROM class_score_records WHERE scoredBy = :teacherId")
    suspend fun getByTeacher(teacherId: Long): List<ClassScoreRecordEntity>

    @Insert
    suspend fun insert(record: ClassScoreRecordEntity): Long
}
