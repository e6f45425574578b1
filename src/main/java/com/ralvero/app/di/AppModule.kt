/*
 * Wires the local Room database and a remote API client into Hilt's application-wide graph.
 * provideDatabase builds the AppDatabase from the application context, and each DAO provider takes
 * that AppDatabase as a parameter. Hilt therefore creates the database before any DAO, and every
 * DAO comes from the same database object. All providers are scoped @Singleton within
 * SingletonComponent, so each DAO and the client are created once and shared by every injection
 * site for the life of the application.
 */
package com.ralvero.app.di

import android.content.Context
import com.ralvero.app.data.local.dao.ActivityApplicationDao
import com.ralvero.app.data.local.dao.AdminRoleDao
import com.ralvero.app.data.local.dao.AuditLogDao
import com.ralvero.app.data.local.dao.ClassScoreRecordDao
import com.ralvero.app.data.local.dao.CollegeDao
import com.ralvero.app.data.local.dao.CourseDao
import com.ralvero.app.data.local.dao.CourseEnrollmentDao
import com.ralvero.app.data.local.dao.EvaluationDao
import com.ralvero.app.data.local.dao.ForumCommentDao
import com.ralvero.app.data.local.dao.ForumFavoriteDao
import com.ralvero.app.data.local.dao.ForumLikeDao
import com.ralvero.app.data.local.dao.ForumPostDao
import com.ralvero.app.data.local.dao.ForumReportDao
import com.ralvero.app.data.local.dao.GrowthDataDao
import com.ralvero.app.data.local.dao.InventoryDao
import com.ralvero.app.data.local.dao.MessageDao
import com.ralvero.app.data.local.dao.NoticeDao
import com.ralvero.app.data.local.dao.PetDao
import com.ralvero.app.data.local.dao.ProductDao
import com.ralvero.app.data.local.dao.RankingItemDao
import com.ralvero.app.data.local.dao.SchoolDao
import com.ralvero.app.data.local.dao.TemporaryAdminDao
import com.ralvero.app.data.local.dao.UserDao
import com.ralvero.app.data.local.dao.WalletDao
import com.ralvero.app.data.local.database.AppDatabase
import com.ralvero.app.data.remote.QcmApiClient
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Hilt 应用级模块
 *
 * 提供 Room 数据库及所有 DAO 的注入。
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideDatabase(
        @ApplicationContext context: Context
    ): AppDatabase = AppDatabase.getInstance(context)

    /**
     * Each DAO provider below only forwards to the matching accessor on the injected AppDatabase,
     * so classes that inject a DAO never touch the database directly. A new DAO needs both an
     * accessor on AppDatabase and a matching provider here before it can be injected.
     */
    @Provides
    @Singleton
    fun provideUserDao(db: AppDatabase): UserDao = db.userDao()

    @Provides
    @Singleton
    fun provideSchoolDao(db: AppDatabase): SchoolDao = db.schoolDao()

    @Provides
    @Singleton
    fun provideCollegeDao(db: AppDatabase): CollegeDao = db.collegeDao()

    @Provides
    @Singleton
    fun providePetDao(db: AppDatabase): PetDao = db.petDao()

    @Provides
    @Singleton
    fun provideGrowthDataDao(db: AppDatabase): GrowthDataDao = db.growthDataDao()

    @Provides
    @Singleton
    fun provideWalletDao(db: AppDatabase): WalletDao = db.walletDao()

    @Provides
    @Singleton
    fun provideProductDao(db: AppDatabase): ProductDao = db.productDao()

    @Provides
    @Singleton
    fun provideInventoryDao(db: AppDatabase): InventoryDao = db.inventoryDao()

    @Provides
    @Singleton
    fun provideCourseDao(db: AppDatabase): CourseDao = db.courseDao()

    @Provides
    @Singleton
    fun provideCourseEnrollmentDao(db: AppDatabase): CourseEnrollmentDao = db.courseEnrollmentDao()

    @Provides
    @Singleton
    fun provideClassScoreRecordDao(db: AppDatabase): ClassScoreRecordDao = db.classScoreRecordDao()

    @Provides
    @Singleton
    fun provideEvaluationDao(db: AppDatabase): EvaluationDao = db.evaluationDao()

    @Provides
    @Singleton
    fun provideActivityApplicationDao(db: AppDatabase): ActivityApplicationDao = db.activityApplicationDao()

    @Provides
    @Singleton
    fun provideMessageDao(db: AppDatabase): MessageDao = db.messageDao()

    @Provides
    @Singleton
    fun provideNoticeDao(db: AppDatabase): NoticeDao = db.noticeDao()

    @Provides
    @Singleton
    fun provideRankingItemDao(db: AppDatabase): RankingItemDao = db.rankingItemDao()

    @Provides
    @Singleton
    fun provideForumPostDao(db: AppDatabase): ForumPostDao = db.forumPostDao()

    @Provides
    @Singleton
    fun provideForumCommentDao(db: AppDatabase): ForumCommentDao = db.forumCommentDao()

    @Provides
    @Singleton
    fun provideForumLikeDao(db: AppDatabase): ForumLikeDao = db.forumLikeDao()

    @Provides
    @Singleton
    fun provideForumFavoriteDao(db: AppDatabase): ForumFavoriteDao = db.forumFavoriteDao()

    @Provides
    @Singleton
    fun provideForumReportDao(db: AppDatabase): ForumReportDao = db.forumReportDao()

    @Provides
    @Singleton
    fun provideTemporaryAdminDao(db: AppDatabase): TemporaryAdminDao = db.temporaryAdminDao()

    @Provides
    @Singleton
    fun provideAdminRoleDao(db: AppDatabase): AdminRoleDao = db.adminRoleDao()

    @Provides
    @Singleton
    fun provideAuditLogDao(db: AppDatabase): AuditLogDao = db.auditLogDao()

    @Provides
    @Singleton
    fun provideQcmApiClient(
        @ApplicationContext context: Context
    ): QcmApiClient = QcmApiClient(context)
}
