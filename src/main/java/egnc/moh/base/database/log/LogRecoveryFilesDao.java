/*
 * Room queries for the log_recovery_files table: insert or replace a row, find or delete a row by
 * file path, list rows by upload flag, and delete rows whose file_time is at or before a cutoff.
 */
package egnc.moh.base.database.log;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import egnc.moh.base.database.log.entity.LogRecoveryFilesEntity;

@Dao
public interface LogRecoveryFilesDao {

    /**
     * Add model
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addLogRecoveryFile(LogRecoveryFilesEntity entity);

    /**
     * A null path deletes nothing, because SQL's = never matches NULL.
     */
    @Query("DELETE FROM log_recovery_files WHERE file_path = :filePath")
    void deleteLogRecoveryFileByPath(String filePath);

    @Query("SELECT * FROM log_recovery_files WHERE file_path = :filePath")
    LogRecoveryFilesEntity getLogRecoveryFileByPath(String filePath);

    @Query("SELECT * FROM log_recovery_files WHERE upload_flag = :uploadFlag")
    LogRecoveryFilesEntity[] getAllLogRecoveryFiles(int uploadFlag);

    @Query("DELETE FROM log_recovery_files WHERE file_time <= :timeStr")
    void deleteBeforeTime(String timeStr);
}
