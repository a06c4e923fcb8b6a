/*
 * Holds two Room AppDatabase instances: one stored in the file named by Constants.DATABASE and one
 * kept in memory. Both are built when the object is first accessed. Each logs its thread on create
 * and open, falls back to destructive migration and allows main-thread queries. db and memDatabase
 * hand them out, and getDb gives Java callers a static accessor.
 */
package egnc.moh.base.database

import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import egnc.moh.base.config.Constants
import egnc.moh.base.config.EvydEnvironment

object DBHelper {

    private const val TAG = "DBHelper"

    /**
     * The file database keeps its rows across launches, but a destructive fallback migration drops
     * and recreates the tables, losing what was stored.
     */
    private val dataBase: AppDatabase =
            Room.databaseBuilder(
                EvydEnvironment.getApp(),
                AppDatabase::class.java,
                Constants.DATABASE
            )
                .addCallback(object : RoomDatabase.Callback() {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        Log.d(TAG, "Room database onCreate in thread ${Thread.currentThread().name}")
                    }

                    override fun onOpen(db: SupportSQLiteDatabase) {
                        super.onOpen(db)
                        Log.d(TAG, "Room database onOpen in thread ${Thread.currentThread().name}")
                    }
                })
                .fallbackToDestructiveMigration() // 迁移问题导致崩溃时，直接重建
                .allowMainThreadQueries()
                .build()

    /**
     * The in-memory database starts empty in each process, and its contents are gone when the
     * process ends.
     */
    private val memoryDatabase: AppDatabase =
        Room.inMemoryDatabaseBuilder(EvydEnvironment.getApp(), AppDatabase::class.java)
            .addCallback(object : RoomDatabase.Callback() {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    super.onCreate(db)
                    Log.d(TAG, "Room memory database onCreate in thread ${Thread.currentThread().name}")
                }

                override fun onOpen(db: SupportSQLiteDatabase) {
                    super.onOpen(db)
                    Log.d(TAG, "Room memory database onOpen in thread ${Thread.currentThread().name}")
                }
            })
            .fallbackToDestructiveMigration() // 迁移问题导致崩溃时，直接重建
            .allowMainThreadQueries()
            .build()

    /**
     * Naming the getter db() on the JVM keeps it from clashing with the getDb function below,
     * which would otherwise have the same signature.
     */
    @get:JvmName("db")
    val db: AppDatabase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        dataBase
    }

    val memDatabase: AppDatabase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        memoryDatabase
    }

    @JvmStatic
    fun getDb() = db

}
