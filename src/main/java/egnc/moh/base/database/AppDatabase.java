/*
 * Room database base class with one abstract accessor for each DAO, covering cache, resource
 * strings and config, login records, log recovery tasks and files, and relations; callers reach
 * each table group through these methods rather than building DAOs themselves.
 */
package egnc.moh.base.database;

import androidx.room.RoomDatabase;

import egnc.moh.base.database.log.LogRecoveryFilesDao;
import egnc.moh.base.database.log.LogRecoveryTaskDao;
import egnc.moh.base.database.login.LoginRecordDao;
import egnc.moh.base.database.res.CacheDao;
import egnc.moh.base.database.res.RelationDao;
import egnc.moh.base.database.res.ResConfigDao;
import egnc.moh.base.database.res.ResStrDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract CacheDao getCacheDao();

    public abstract ResStrDao resStrDao();

    public abstract LoginRecordDao loginRecordDao();

    public abstract ResConfigDao resConfigDao();

    public abstract LogRecoveryTaskDao logRecoveryTaskDao();

    public abstract LogRecoveryFilesDao logRecoveryFilesDao();

    public abstract RelationDao relationDao();

}
