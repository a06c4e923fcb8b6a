/*
 * Room queries for the log_recovery_task table: insert or replace a task, list all tasks, fetch
 * one task by its task id, and list tasks with a given finish flag.
 */
package egnc.moh.base.database.log;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import egnc.moh.base.database.log.entity.LogRecoveryTaskEntity;

import java.util.List;

@Dao
public interface LogRecoveryTaskDao {

    /**
     * Add model
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addTask(LogRecoveryTaskEntity entity);

    @Query("SELECT * FROM log_recovery_task")
    List<LogRecoveryTaskEntity> getAllTask();

    /**
     * Returns the first match or null; a null taskId finds nothing.
     */
    @Query("SELECT * FROM log_recovery_task WHERE task_id = :taskId ")
    LogRecoveryTaskEntity getTaskByTaskId(String taskId);

    @Query("SELECT * FROM log_recovery_task WHERE finish_flag = :finishFlag ")
    List<LogRecoveryTaskEntity> getTaskByFinishFlag(int finishFlag);
}
