/*
 * Declares the app's one Room database: the entity list fixes the schema at version 19, each
 * abstract accessor hands out a DAO that Room generates, and the companion builds one shared
 * instance on first request. Callers go through getInstance, which registers the hand-written
 * users-table migration and the destructive fallback before building. DAOs taken from that
 * instance all work on the same database file.
 */
package com.ralvero.app.data.local.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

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
import com.ralvero.app.data.local.entity.ActivityApplicationEntity
import com.ralvero.app.data.local.entity.AdminRoleAssignmentEntity
import com.ralvero.app.data.local.entity.AuditLogEntity
import com.ralvero.app.data.local.entity.ClassScoreRecordEntity
import com.ralvero.app.data.local.entity.CollegeEntity
import com.ralvero.app.data.local.entity.CourseEnrollmentEntity
import com.ralvero.app.data.local.entity.CourseEntity
import com.ralvero.app.data.local.entity.EvaluationEntity
import com.ralvero.app.data.local.entity.ForumCommentEntity
import com.ralvero.app.data.local.entity.ForumFavoriteEntity
import com.ralvero.app.data.local.entity.ForumLikeEntity
import com.ralvero.app.data.local.entity.ForumPostEntity
import com.ralvero.app.data.local.entity.ForumReportEntity
import com.ralvero.app.data.local.entity.GrowthDataEntity
import com.ralvero.app.data.local.entity.MessageEntity
import com.ralvero.app.data.local.entity.NoticeEntity
import com.ralvero.app.data.local.entity.PetEntity
import com.ralvero.app.data.local.entity.InventoryItemEntity
import com.ralvero.app.data.local.entity.ProductEntity
import com.ralvero.app.data.local.entity.RankingItemEntity
import com.ralvero.app.data.local.entity.SchoolEntity
import com.ralvero.app.data.local.entity.TemporaryAdminAssignmentEntity
import com.ralvero.app.data.local.entity.UserEntity
import com.ralvero.app.data.local.entity.WalletEntity
import com.ralvero.app.data.local.entity.WalletTransactionEntity

/**
 * Changing any entity's columns needs a higher version and migrations covering every step from old
 * versions. Where a step is missing (only 1 -> 2 is written), the builder's destructive fallback
 * drops the old tables and starts empty rather than failing to open. exportSchema writes each
 * version's schema out as JSON at build time.
 */
@Database(
    entities = [
        UserEntity::class,
        WalletEntity::class,
        WalletTransactionEntity::class,
        ForumPostEntity::class,
        ForumCommentEntity::class,
        NoticeEntity::class,
        EvaluationEntity::class,
        CourseEntity::class,
        ProductEntity::class,
        PetEntity::class,
        InventoryItemEntity::class,
        SchoolEntity::class,
        CollegeEntity::class,
        AdminRoleAssignmentEntity::class,
        TemporaryAdminAssignmentEntity::class,
        AuditLogEntity::class,
        CourseEnrollmentEntity::class,
        ForumReportEntity::class,
        ForumLikeEntity::class,
        ForumFavoriteEntity::class,
        ClassScoreRecordEntity::class,
        GrowthDataEntity::class,
        RankingItemEntity::class,
        MessageEntity::class,
        ActivityApplicationEntity::class,
    ],
    version = 19,
    exportSchema = true
)
/**
 * Room generates the concrete subclass of this abstract class; in this file it is built only
 * through the builder in getInstance.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun userDao(): UserDao
    /**
     * This one DAO covers both the wallets and wallet_transactions tables, so both entities must
     * stay registered above.
     */
    abstract fun walletDao(): WalletDao
    abstract fun forumPostDao(): ForumPostDao
    abstract fun forumCommentDao(): ForumCommentDao
    abstract fun noticeDao(): NoticeDao
    abstract fun evaluationDao(): EvaluationDao
    abstract fun courseDao(): CourseDao
    abstract fun productDao(): ProductDao
    abstract fun inventoryDao(): InventoryDao
    abstract fun petDao(): PetDao
    abstract fun schoolDao(): SchoolDao
    abstract fun collegeDao(): CollegeDao
    abstract fun adminRoleDao(): AdminRoleDao
    abstract fun temporaryAdminDao(): TemporaryAdminDao
    abstract fun auditLogDao(): AuditLogDao
    abstract fun courseEnrollmentDao(): CourseEnrollmentDao
    abstract fun forumReportDao(): ForumReportDao
    abstract fun forumLikeDao(): ForumLikeDao
    abstract fun forumFavoriteDao(): ForumFavoriteDao
    abstract fun classScoreRecordDao(): ClassScoreRecordDao
    abstract fun growthDataDao(): GrowthDataDao
    abstract fun rankingItemDao(): RankingItemDao
    abstract fun messageDao(): MessageDao
    abstract fun activityApplicationDao(): ActivityApplicationDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * v1 → v2 迁移：经 users_secure 表重建 users 表。
         *
         * 策略：
         * 1. 创建 users_secure 表
         * 2. 从 users 复制数据
         * 3. 删除旧 users 表
         * 4. 重命名 users_secure → users
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // SQLiteOpenHelper runs upgrades inside a transaction, so if any statement fails the
            // old users table is kept. Ids are copied explicitly, so rows in other tables that
            // store user ids still match. For example, a user with id 7 keeps id 7, and
            // AUTOINCREMENT then continues after the highest copied id. Any column of the old
            // table that is not named in the list is dropped.
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1. 创建新表
                db.execSQL("""CREATE TABLE IF NOT EXISTS `users_secure` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `account` TEXT NOT NULL,
                        `display_name` TEXT NOT NULL,
                        `role` TEXT NOT NULL,
                        `school_id` INTEGER NOT NULL,
                        `college_id` INTEGER NOT NULL,
                        `major` TEXT NOT NULL,
                        `class_name` TEXT NOT NULL,
                        `phone` TEXT NOT NULL,
                        `is_frozen` INTEGER NOT NULL,
                        `created_at` INTEGER NOT NULL
                    )""")
                // 2. 迁移数据
                db.execSQL("""INSERT INTO `users_secure`
                        (`id`, `account`, `display_name`, `role`, `school_id`,
                         `college_id`, `major`, `class_name`, `phone`, `is_frozen`, `created_at`)
                       SELECT `id`, `account`, `display_name`, `role`, `school_id`,
                              `college_id`, `major`, `class_name`, `phone`, `is_frozen`, `created_at`
                         FROM `users`""")
                // 3. 删除旧表
                db.execSQL("DROP TABLE `users`")
                // 4. 重命名
                db.execSQL("ALTER TABLE `users_secure` RENAME TO `users`")
            }
        }

        /**
         * Double-checked locking: the read outside the lock skips synchronization once the
         * database exists, and the read inside it stops two threads that both saw null from
         * building two instances. The application context is passed so the singleton keeps no
         * Activity alive. Because the file name is fixed, every call returns the same instance
         * whatever context is given.
         */
        fun getInstance(context: Context): AppDatabase {
            // Fast path: after the first build this returns without taking the lock.
            return INSTANCE ?: synchronized(this) {
                // build() does not open the file. Room opens it, and runs the migration or the
                // fallback, at the first database access. Passing dropAllTables = true also
                // removes tables that are not entities of this database. The new instance is
                // stored in also before the lock is released.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "qingchun_mengban.db"
                )
                    .addMigrations(MIGRATION_1_2)
                    .fallbackToDestructiveMigration(dropAllTables = true)
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
