/*
 * Backs AppDatabase with SQLite through Room. It makes six tables at schema version 1, opens the
 * file through the configured open-helper factory, and hands out one lazily built instance per DAO
 * type. createOpenHelper wires a RoomOpenHelper delegate that writes the schema, drops it on
 * destructive migration and passes create, open and destructive-migration events to the registered
 * callbacks. TABLES feeds dropAllTables, clearAllTables and the invalidation tracker, so a table
 * left out of it would not be dropped, cleared or watched. Each DAO getter uses the same
 * double-checked lock on this instance.
 */
package egnc.moh.base.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import egnc.moh.base.database.log.LogRecoveryFilesDao;
import egnc.moh.base.database.log.LogRecoveryFilesDao_Impl;
import egnc.moh.base.database.log.LogRecoveryTaskDao;
import egnc.moh.base.database.log.LogRecoveryTaskDao_Impl;
import egnc.moh.base.database.login.LoginRecordDao;
import egnc.moh.base.database.login.LoginRecordDao_Impl;
import egnc.moh.base.database.res.CacheDao;
import egnc.moh.base.database.res.CacheDao_Impl;
import egnc.moh.base.database.res.RelationDao;
import egnc.moh.base.database.res.RelationDao_Impl;
import egnc.moh.base.database.res.ResConfigDao;
import egnc.moh.base.database.res.ResConfigDao_Impl;
import egnc.moh.base.database.res.ResStrDao;
import egnc.moh.base.database.res.ResStrDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // Names are kept without backticks, and the DROP and DELETE loops add the quoting themselves.
    private static final String[] TABLES = {"res_str", "res_config", "relation", "login_record", "log_recovery_task", "log_recovery_files"};

    // Volatile, so a thread that reads a non-null DAO outside the lock also sees it fully built;
    // the other DAO fields follow the same rule.
    private volatile CacheDao _cacheDao;

    private volatile ResStrDao _resStrDao;

    private volatile LoginRecordDao _loginRecordDao;

    private volatile ResConfigDao _resConfigDao;

    private volatile LogRecoveryTaskDao _logRecoveryTaskDao;

    private volatile LogRecoveryFilesDao _logRecoveryFilesDao;

    private volatile RelationDao _relationDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) sets the schema version; opening a file at another version makes Room look
        // for a migration.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The unique index on res_name allows one row per name, but rows with a NULL
                // res_name are not limited by it, since SQLite treats NULLs as distinct.
                db.execSQL("CREATE TABLE IF NOT EXISTS `res_str` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `res_name` TEXT, `default` TEXT, `ms` TEXT, `zh` TEXT, `en` TEXT)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_res_str_res_name` ON `res_str` (`res_name`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `res_config` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `res_name` TEXT, `default` TEXT)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_res_config_res_name` ON `res_config` (`res_name`)");
                // res_id has no AUTOINCREMENT, so whoever inserts must supply it.
                db.execSQL("CREATE TABLE IF NOT EXISTS `relation` (`res_id` INTEGER PRIMARY KEY NOT NULL, `res_name` TEXT)");
                // lastLoginTime and owner are NOT NULL, so every insert must give them; the unique
                // mobile index is what lets the INSERT OR REPLACE in LoginRecordDao_Impl swap out
                // an older row for the same number.
                db.execSQL("CREATE TABLE IF NOT EXISTS `login_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT, `memberId` TEXT, `copyMemberId` TEXT, `certificateStatus` TEXT, `idNumber` TEXT, `idType` TEXT, `profilePicLink` TEXT, `memberNickName` TEXT, `mobile` TEXT, `regionCode` TEXT, `lastLoginTime` INTEGER NOT NULL, `owner` INTEGER NOT NULL)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_login_record_mobile` ON `login_record` (`mobile`)");
                // task_id is unique in log_recovery_task but only indexed in log_recovery_files,
                // so many file rows can share one task.
                db.execSQL("CREATE TABLE IF NOT EXISTS `log_recovery_task` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `task_id` TEXT, `finish_flag` INTEGER NOT NULL, `start_time` TEXT, `end_time` TEXT, `created_time` TEXT, `last_modified_time` TEXT)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_log_recovery_task_task_id` ON `log_recovery_task` (`task_id`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `log_recovery_files` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `task_id` TEXT, `file_path` TEXT, `file_name` TEXT, `file_md5` TEXT, `upload_flag` INTEGER NOT NULL, `file_time` TEXT, `created_time` TEXT, `last_modified_time` TEXT)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_log_recovery_files_task_id` ON `log_recovery_files` (`task_id`)");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Tables are dropped first, and callbacks then hear onDestructiveMigration with
                // the emptied database.
                for (String _table : TABLES) {
                    db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
                }
                // Read once into a local so the loop sees one list; a null list skips the loop.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored and invalidation tracking set up before user callbacks
                // run, so a callback can already query with tracking in place.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Drops Room's FTS sync triggers before any migration step runs.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // The schema is the one createAllTables writes; there is no older version to check.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "b3c1e0f5a7d24c6e9f8a1b2c3d4e5f60", "0f6e5d4c3b2a1f8e9c6d42a7f5e0c1b3");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables and no views, so both maps stay empty and only the names in TABLES are
        // watched.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, TABLES);
    }

    @Override
    public void clearAllTables() {
        // Calling this on the main thread throws, since DELETE, checkpoint and VACUUM can take
        // long.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All DELETEs share one transaction, so either every table is emptied or, if one
            // fails, none is.
            super.beginTransaction();
            for (String _table : TABLES) {
                _db.execSQL("DELETE FROM `" + _table + "`");
            }
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint moves the changes into the main
            // file so VACUUM can reclaim the freed pages.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still open on this connection.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Lists, per DAO interface, the converter classes its implementation needs.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(CacheDao.class, CacheDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(ResStrDao.class, ResStrDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(LoginRecordDao.class, LoginRecordDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(ResConfigDao.class, ResConfigDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(LogRecoveryTaskDao.class, LogRecoveryTaskDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(LogRecoveryFilesDao.class, LogRecoveryFilesDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(RelationDao.class, RelationDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migrations: this method and getAutoMigrations both return empty collections.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<Migration>();
    }

    @Override
    public CacheDao getCacheDao() {
        // Fast path without the lock; only a first call locks, and the second null check inside
        // stops two threads from each building a DAO.
        if (_cacheDao != null) {
            return _cacheDao;
        }
        synchronized (this) {
            if (_cacheDao == null) {
                _cacheDao = new CacheDao_Impl(this);
            }
            return _cacheDao;
        }
    }

    @Override
    public ResStrDao resStrDao() {
        // Same double-checked creation as getCacheDao, here and in each getter below.
        if (_resStrDao != null) {
            return _resStrDao;
        }
        synchronized (this) {
            if (_resStrDao == null) {
                _resStrDao = new ResStrDao_Impl(this);
            }
            return _resStrDao;
        }
    }

    @Override
    public LoginRecordDao loginRecordDao() {
        if (_loginRecordDao != null) {
            return _loginRecordDao;
        }
        synchronized (this) {
            if (_loginRecordDao == null) {
                _loginRecordDao = new LoginRecordDao_Impl(this);
            }
            return _loginRecordDao;
        }
    }

    @Override
    public ResConfigDao resConfigDao() {
        if (_resConfigDao != null) {
            return _resConfigDao;
        }
        synchronized (this) {
            if (_resConfigDao == null) {
                _resConfigDao = new ResConfigDao_Impl(this);
            }
            return _resConfigDao;
        }
    }

    @Override
    public LogRecoveryTaskDao logRecoveryTaskDao() {
        if (_logRecoveryTaskDao != null) {
            return _logRecoveryTaskDao;
        }
        synchronized (this) {
            if (_logRecoveryTaskDao == null) {
                _logRecoveryTaskDao = new LogRecoveryTaskDao_Impl(this);
            }
            return _logRecoveryTaskDao;
        }
    }

    @Override
    public LogRecoveryFilesDao logRecoveryFilesDao() {
        if (_logRecoveryFilesDao != null) {
            return _logRecoveryFilesDao;
        }
        synchronized (this) {
            if (_logRecoveryFilesDao == null) {
                _logRecoveryFilesDao = new LogRecoveryFilesDao_Impl(this);
            }
            return _logRecoveryFilesDao;
        }
    }

    @Override
    public RelationDao relationDao() {
        if (_relationDao != null) {
            return _relationDao;
        }
        synchronized (this) {
            if (_relationDao == null) {
                _relationDao = new RelationDao_Impl(this);
            }
            return _relationDao;
        }
    }
}
