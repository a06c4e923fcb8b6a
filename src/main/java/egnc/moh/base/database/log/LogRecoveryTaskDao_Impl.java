/*
 * Carries out the log_recovery_task queries against one shared RoomDatabase. The constructor
 * builds a single insert adapter, and addTask wraps each insert in its own transaction. The three
 * reads bind a pooled RoomSQLiteQuery and look up column positions by name. Each row is then
 * copied into a new LogRecoveryTaskEntity, with SQL NULL turned into null for every text field.
 * Cursors and queries are closed and released in finally blocks, so a mapping failure still frees
 * them.
 */
package egnc.moh.base.database.log;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import egnc.moh.base.database.log.entity.LogRecoveryTaskEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogRecoveryTaskDao_Impl implements LogRecoveryTaskDao {
  // The database that runs every query and the insert transaction in this class.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement for tasks and binds an entity's seven fields to its
  // slots.
  private final EntityInsertionAdapter<LogRecoveryTaskEntity> __insertionAdapterOfLogRecoveryTaskEntity;

  public LogRecoveryTaskDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogRecoveryTaskEntity = new EntityInsertionAdapter<LogRecoveryTaskEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite picks a new row id; an entity with id
        // 5 replaces row 5. OR REPLACE also deletes any other row that would break a unique
        // constraint, before the insert.
        return "INSERT OR REPLACE INTO `log_recovery_task` (`id`,`task_id`,`finish_flag`,`start_time`,`end_time`,`created_time`,`last_modified_time`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogRecoveryTaskEntity value) {
        // Slots follow the column list above: 1 is id, 3 is finish_flag and 7 is
        // last_modified_time.
        stmt.bindLong(1, value.getId());
        // Nullable Strings go through bindNull, because bindString does not accept null.
        if (value.getTaskId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTaskId());
        }
        // finish_flag is a primitive int, so it is bound with no null check.
        stmt.bindLong(3, value.getFinishFlag());
        if (value.getStartTime() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStartTime());
        }
        if (value.getEndTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getEndTime());
        }
        if (value.getCreatedTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCreatedTime());
        }
        if (value.getLastModifiedTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLastModifiedTime());
        }
      }
    };
  }

  @Override
  public void addTask(final LogRecoveryTaskEntity entity) {
    // Room's guard that throws if this blocking call is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful never runs, and endTransaction rolls the insert
    // back.
    __db.beginTransaction();
    try {
      // Binds the entity through the adapter's bind() and then executes the statement.
      __insertionAdapterOfLogRecoveryTaskEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LogRecoveryTaskEntity> getAllTask() {
    final String _sql = "SELECT * FROM log_recovery_task";
    // A pooled query with no argument slots; release() in the finally block returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is read directly instead of being copied first; null means the read
    // cannot be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Positions are looked up once by column name, before the loop; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfFinishFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_flag");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_time");
      final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified_time");
      // The capacity comes from the row count; with no tasks the method returns an empty list, not
      // null.
      final List<LogRecoveryTaskEntity> _result = new ArrayList<LogRecoveryTaskEntity>(_cursor.getCount());
      // moveToNext starts before the first row, so each row becomes exactly one list entry.
      while (_cursor.moveToNext()) {
        final LogRecoveryTaskEntity _item;
        _item = new LogRecoveryTaskEntity();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _item.setTaskId(null);
        } else {
          _item.setTaskId(_cursor.getString(_cursorIndexOfTaskId));
        }
        _item.setFinishFlag(_cursor.getInt(_cursorIndexOfFinishFlag));
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _item.setStartTime(null);
        } else {
          _item.setStartTime(_cursor.getString(_cursorIndexOfStartTime));
        }
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _item.setEndTime(null);
        } else {
          _item.setEndTime(_cursor.getString(_cursorIndexOfEndTime));
        }
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _item.setCreatedTime(null);
        } else {
          _item.setCreatedTime(_cursor.getString(_cursorIndexOfCreatedTime));
        }
        if (_cursor.isNull(_cursorIndexOfLastModifiedTime)) {
          _item.setLastModifiedTime(null);
        } else {
          _item.setLastModifiedTime(_cursor.getString(_cursorIndexOfLastModifiedTime));
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and then releasing the query frees both even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LogRecoveryTaskEntity getTaskByTaskId(final String taskId) {
    final String _sql = "SELECT * FROM log_recovery_task WHERE task_id = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null taskId binds NULL, which never satisfies =, so the method returns null.
    if (taskId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, taskId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfFinishFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_flag");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_time");
      final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified_time");
      final LogRecoveryTaskEntity _result;
      // Only the first matching row is mapped. Other rows with the same task_id are ignored, and
      // no row gives null.
      if (_cursor.moveToFirst()) {
        _result = new LogRecoveryTaskEntity();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _result.setTaskId(null);
        } else {
          _result.setTaskId(_cursor.getString(_cursorIndexOfTaskId));
        }
        _result.setFinishFlag(_cursor.getInt(_cursorIndexOfFinishFlag));
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _result.setStartTime(null);
        } else {
          _result.setStartTime(_cursor.getString(_cursorIndexOfStartTime));
        }
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _result.setEndTime(null);
        } else {
          _result.setEndTime(_cursor.getString(_cursorIndexOfEndTime));
        }
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _result.setCreatedTime(null);
        } else {
          _result.setCreatedTime(_cursor.getString(_cursorIndexOfCreatedTime));
        }
        if (_cursor.isNull(_cursorIndexOfLastModifiedTime)) {
          _result.setLastModifiedTime(null);
        } else {
          _result.setLastModifiedTime(_cursor.getString(_cursorIndexOfLastModifiedTime));
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LogRecoveryTaskEntity> getTaskByFinishFlag(final int finishFlag) {
    final String _sql = "SELECT * FROM log_recovery_task WHERE finish_flag = ? ";
    // One argument slot, for the flag; an int needs no null branch, unlike the String lookup.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, finishFlag);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfFinishFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_flag");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_time");
      final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified_time");
      // Uses the same mapping as getAllTask, limited to rows whose finish_flag equals the
      // argument; no matches gives an empty list.
      final List<LogRecoveryTaskEntity> _result = new ArrayList<LogRecoveryTaskEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LogRecoveryTaskEntity _item;
        _item = new LogRecoveryTaskEntity();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _item.setTaskId(null);
        } else {
          _item.setTaskId(_cursor.getString(_cursorIndexOfTaskId));
        }
        _item.setFinishFlag(_cursor.getInt(_cursorIndexOfFinishFlag));
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _item.setStartTime(null);
        } else {
          _item.setStartTime(_cursor.getString(_cursorIndexOfStartTime));
        }
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _item.setEndTime(null);
        } else {
          _item.setEndTime(_cursor.getString(_cursorIndexOfEndTime));
        }
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _item.setCreatedTime(null);
        } else {
          _item.setCreatedTime(_cursor.getString(_cursorIndexOfCreatedTime));
        }
        if (_cursor.isNull(_cursorIndexOfLastModifiedTime)) {
          _item.setLastModifiedTime(null);
        } else {
          _item.setLastModifiedTime(_cursor.getString(_cursorIndexOfLastModifiedTime));
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // Empty, because every mapped field is a long, an int or a String, so no type converters
    // apply.
    return Collections.emptyList();
  }
}
