/*
 * Carries out the log_recovery_files queries against one shared RoomDatabase. The constructor
 * builds one insert adapter and two reusable delete statements. Each write acquires its statement,
 * binds its arguments and runs in its own transaction, and the statement is released in a finally
 * block. Each read binds a pooled RoomSQLiteQuery, walks the cursor and copies the columns into a
 * new LogRecoveryFilesEntity, turning SQL NULL into null for every text field. The finally blocks
 * close the cursor and release the query even when mapping throws.
 */
package egnc.moh.base.database.log;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import egnc.moh.base.database.log.entity.LogRecoveryFilesEntity;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogRecoveryFilesDao_Impl implements LogRecoveryFilesDao {
  // The database that runs every statement and transaction in this class.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement and binds an entity's nine fields to its slots.
  private final EntityInsertionAdapter<LogRecoveryFilesEntity> __insertionAdapterOfLogRecoveryFilesEntity;

  // Compiled once and reused across calls; each acquire must be matched by a release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteLogRecoveryFileByPath;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBeforeTime;

  public LogRecoveryFilesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogRecoveryFilesEntity = new EntityInsertionAdapter<LogRecoveryFilesEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL, so SQLite assigns a new row id. A nonzero id
        // targets that row, and OR REPLACE deletes any row the insert would conflict with. For
        // example, an entity with id 0 gets a fresh id, while one with id 7 overwrites row 7.
        return "INSERT OR REPLACE INTO `log_recovery_files` (`id`,`task_id`,`file_path`,`file_name`,`file_md5`,`upload_flag`,`file_time`,`created_time`,`last_modified_time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogRecoveryFilesEntity value) {
        // The slot order must match the column list above: slot 1 is id and slot 9 is
        // last_modified_time.
        stmt.bindLong(1, value.getId());
        // Each nullable String goes through bindNull, because bindString does not accept null.
        if (value.getTaskId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTaskId());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFilePath());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFileName());
        }
        if (value.getFileMd5() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFileMd5());
        }
        // upload_flag is a primitive int, so it is bound without a null check.
        stmt.bindLong(6, value.getUploadFlag());
        if (value.getFileTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getFileTime());
        }
        if (value.getCreatedTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCreatedTime());
        }
        if (value.getLastModifiedTime() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getLastModifiedTime());
        }
      }
    };
    this.__preparedStmtOfDeleteLogRecoveryFileByPath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Parameter 1 is the path; a bound NULL matches no row, because = is never true against
        // NULL.
        final String _query = "DELETE FROM log_recovery_files WHERE file_path = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBeforeTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows whose file_time is NULL are never removed, since the comparison yields NULL. String
        // fields are stored as TEXT, so the comparison runs character by character: '10' <= '9' is
        // true. A cutoff works as a time bound only when all stored values share one fixed-width
        // format.
        final String _query = "DELETE FROM log_recovery_files WHERE file_time <= ?";
        return _query;
      }
    };
  }

  @Override
  public void addLogRecoveryFile(final LogRecoveryFilesEntity entity) {
    // Room's guard that throws if this blocking call is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLogRecoveryFilesEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLogRecoveryFileByPath(final String filePath) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared compiled statement; the finally block hands it back so later calls can
    // reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLogRecoveryFileByPath.acquire();
    if (filePath == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, filePath);
    }
    __db.beginTransaction();
    try {
      // The affected row count is ignored, so deleting a path that is not stored does nothing and
      // raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Runs even when the delete throws, so the shared statement is never left acquired.
      __preparedStmtOfDeleteLogRecoveryFileByPath.release(_stmt);
    }
  }

  @Override
  public void deleteBeforeTime(final String timeStr) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBeforeTime.acquire();
    // A null cutoff binds NULL, so the <= test is never true and nothing is deleted.
    if (timeStr == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, timeStr);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBeforeTime.release(_stmt);
    }
  }

  @Override
  public LogRecoveryFilesEntity getLogRecoveryFileByPath(final String filePath) {
    final String _sql = "SELECT * FROM log_recovery_files WHERE file_path = ?";
    // Takes a pooled query with one argument slot; release() in the finally block returns it to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (filePath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filePath);
    }
    __db.assertNotSuspendingTransaction();
    // false means the cursor is read directly without first being copied; null means the read has
    // no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once; a missing column throws instead of reading
      // the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfFileMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "file_md5");
      final int _cursorIndexOfUploadFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_flag");
      final int _cursorIndexOfFileTime = CursorUtil.getColumnIndexOrThrow(_cursor, "file_time");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_time");
      final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified_time");
      final LogRecoveryFilesEntity _result;
      // Only the first matching row is mapped. Further rows with the same path are ignored, and no
      // match returns null.
      if (_cursor.moveToFirst()) {
        _result = new LogRecoveryFilesEntity();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _result.setTaskId(null);
        } else {
          _result.setTaskId(_cursor.getString(_cursorIndexOfTaskId));
        }
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _result.setFilePath(null);
        } else {
          _result.setFilePath(_cursor.getString(_cursorIndexOfFilePath));
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _result.setFileName(null);
        } else {
          _result.setFileName(_cursor.getString(_cursorIndexOfFileName));
        }
        if (_cursor.isNull(_cursorIndexOfFileMd5)) {
          _result.setFileMd5(null);
        } else {
          _result.setFileMd5(_cursor.getString(_cursorIndexOfFileMd5));
        }
        _result.setUploadFlag(_cursor.getInt(_cursorIndexOfUploadFlag));
        if (_cursor.isNull(_cursorIndexOfFileTime)) {
          _result.setFileTime(null);
        } else {
          _result.setFileTime(_cursor.getString(_cursorIndexOfFileTime));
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
  public LogRecoveryFilesEntity[] getAllLogRecoveryFiles(final int uploadFlag) {
    final String _sql = "SELECT * FROM log_recovery_files WHERE upload_flag = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uploadFlag);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfFileMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "file_md5");
      final int _cursorIndexOfUploadFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_flag");
      final int _cursorIndexOfFileTime = CursorUtil.getColumnIndexOrThrow(_cursor, "file_time");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_time");
      final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified_time");
      // The array is sized from the row count up front, so no matches gives an empty array, not
      // null.
      final LogRecoveryFilesEntity[] _result = new LogRecoveryFilesEntity[_cursor.getCount()];
      int _index = 0;
      // moveToNext starts before the first row, so each row is visited once, and _index points to
      // the next free slot.
      while (_cursor.moveToNext()) {
        final LogRecoveryFilesEntity _item;
        _item = new LogRecoveryFilesEntity();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _item.setTaskId(null);
        } else {
          _item.setTaskId(_cursor.getString(_cursorIndexOfTaskId));
        }
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _item.setFilePath(null);
        } else {
          _item.setFilePath(_cursor.getString(_cursorIndexOfFilePath));
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.setFileName(null);
        } else {
          _item.setFileName(_cursor.getString(_cursorIndexOfFileName));
        }
        if (_cursor.isNull(_cursorIndexOfFileMd5)) {
          _item.setFileMd5(null);
        } else {
          _item.setFileMd5(_cursor.getString(_cursorIndexOfFileMd5));
        }
        _item.setUploadFlag(_cursor.getInt(_cursorIndexOfUploadFlag));
        if (_cursor.isNull(_cursorIndexOfFileTime)) {
          _item.setFileTime(null);
        } else {
          _item.setFileTime(_cursor.getString(_cursorIndexOfFileTime));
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
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, because every mapped field is a long, an int or a String.
    return Collections.emptyList();
  }
}
