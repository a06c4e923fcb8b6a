/*
 * Implements ResStrDao with Room for the res_str table, where each row holds a res_name, a default
 * text and ms, zh and en texts. Writes go through statement adapters built once in the
 * constructor. Each write runs in its own transaction that commits only if nothing throws. Reads
 * map every cursor row into a ResStr column by column, turning SQL NULL into Java null. Every
 * public DAO method first asserts that it is not running inside a Room suspending transaction.
 */
package egnc.moh.base.database.res;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import egnc.moh.base.database.res.entity.ResStr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ResStrDao_Impl implements ResStrDao {
    // Database that owns the connection and transactions; every adapter and shared statement below
    // is bound to it.
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ResStr> __insertionAdapterOfResStr;

    private final EntityDeletionOrUpdateAdapter<ResStr> __deletionAdapterOfResStr;

    private final EntityDeletionOrUpdateAdapter<ResStr> __updateAdapterOfResStr;

    // Pooled DELETE statement: acquire hands out a reusable compiled statement that must be given
    // back with release after use.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ResStrDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfResStr = new EntityInsertionAdapter<ResStr>(__db) {
            public String createQuery() {
                // INSERT OR REPLACE removes any row whose unique key conflicts and inserts the new
                // one instead of failing. nullif(?, 0) sends an id of 0 as NULL, which lets SQLite
                // assign the key when the column is an integer primary key.
                return "INSERT OR REPLACE INTO `res_str` (`id`,`res_name`,`default`,`ms`,`zh`,`en`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            // Parameter positions 1 to 6 follow the column list of the query. Each text field is
            // bound as NULL when its getter returns null, because bindString does not accept null.
            public void bind(SupportSQLiteStatement stmt, ResStr value) {
                stmt.bindLong(1, value.getId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getDefaultValue() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDefaultValue());
                }
                if (value.getMs() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getMs());
                }
                if (value.getZh() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getZh());
                }
                if (value.getEn() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getEn());
                }
            }
        };

        this.__deletionAdapterOfResStr = new EntityDeletionOrUpdateAdapter<ResStr>(__db) {
            public String createQuery() {
                return "DELETE FROM `res_str` WHERE `id` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, ResStr value) {
                // Only the id is bound, so rows are matched on id alone, and an entity whose id
                // matches no row deletes nothing.
                stmt.bindLong(1, value.getId());
            }
        };

        this.__updateAdapterOfResStr = new EntityDeletionOrUpdateAdapter<ResStr>(__db) {
            public String createQuery() {
                // OR ABORT makes a constraint violation fail this statement and undo its changes.
                // The id is bound both as the new value and as the WHERE key, so an update never
                // moves a row to another id.
                return "UPDATE OR ABORT `res_str` SET `id` = ?,`res_name` = ?,`default` = ?,`ms` = ?,`zh` = ?,`en` = ? WHERE `id` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, ResStr value) {
                stmt.bindLong(1, value.getId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getDefaultValue() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDefaultValue());
                }
                if (value.getMs() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getMs());
                }
                if (value.getZh() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getZh());
                }
                if (value.getEn() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getEn());
                }
                stmt.bindLong(7, value.getId());
            }
        };

        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                // There is no WHERE clause, so every row in res_str is removed.
                final String _query = "DELETE FROM res_str";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(final ResStr... resStrs) {
        // Room rejects this blocking call when it is made from inside a coroutine-based
        // transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All given entities are written in one transaction. If any insert throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
            // An empty array commits nothing.
            __insertionAdapterOfResStr.insert(resStrs);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final ResStr resStr) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle binds the entity's id and runs the DELETE.
            __deletionAdapterOfResStr.handle(resStr);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final ResStr resStr) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // As with delete, the row is matched by id, and a failure inside the statement rolls
            // the transaction back.
            __updateAdapterOfResStr.handle(resStr);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it returns to the pool even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<ResStr> getAll() {
        final String _sql = "SELECT * FROM res_str";
        // Pooled query with zero bind arguments; it is released together with the cursor in
        // finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // false asks for a plain cursor rather than a copied one, and null means no cancellation
        // signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow
            // throws if the result lacks any of them.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "res_name");
            final int _cursorIndexOfDefaultValue = CursorUtil.getColumnIndexOrThrow(_cursor, "default");
            final int _cursorIndexOfMs = CursorUtil.getColumnIndexOrThrow(_cursor, "ms");
            final int _cursorIndexOfZh = CursorUtil.getColumnIndexOrThrow(_cursor, "zh");
            final int _cursorIndexOfEn = CursorUtil.getColumnIndexOrThrow(_cursor, "en");
            // The cursor's row count sizes the list, so an empty table yields an empty list, never
            // null.
            final List<ResStr> _result = new ArrayList<ResStr>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ResStr _item;
                _item = new ResStr();
                final long _tmpId;
                // id is read with getLong and no NULL check, unlike the text columns below.
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                final String _tmpName;
                // Each text column is checked for NULL first, so the entity gets null rather than
                // whatever getString returns for a NULL cell.
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _item.setName(_tmpName);
                final String _tmpDefaultValue;
                if (_cursor.isNull(_cursorIndexOfDefaultValue)) {
                    _tmpDefaultValue = null;
                } else {
                    _tmpDefaultValue = _cursor.getString(_cursorIndexOfDefaultValue);
                }
                _item.setDefaultValue(_tmpDefaultValue);
                final String _tmpMs;
                if (_cursor.isNull(_cursorIndexOfMs)) {
                    _tmpMs = null;
                } else {
                    _tmpMs = _cursor.getString(_cursorIndexOfMs);
                }
                _item.setMs(_tmpMs);
                final String _tmpZh;
                if (_cursor.isNull(_cursorIndexOfZh)) {
                    _tmpZh = null;
                } else {
                    _tmpZh = _cursor.getString(_cursorIndexOfZh);
                }
                _item.setZh(_tmpZh);
                final String _tmpEn;
                if (_cursor.isNull(_cursorIndexOfEn)) {
                    _tmpEn = null;
                } else {
                    _tmpEn = _cursor.getString(_cursorIndexOfEn);
                }
                _item.setEn(_tmpEn);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public ResStr getResStrByName(final String name) {
        final String _sql = "SELECT * FROM res_str WHERE res_name = ?";
        // One bind slot, for the res_name parameter.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            // In SQL, NULL never compares equal to anything, so a null name matches no row and the
            // method returns null.
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "res_name");
            final int _cursorIndexOfDefaultValue = CursorUtil.getColumnIndexOrThrow(_cursor, "default");
            final int _cursorIndexOfMs = CursorUtil.getColumnIndexOrThrow(_cursor, "ms");
            final int _cursorIndexOfZh = CursorUtil.getColumnIndexOrThrow(_cursor, "zh");
            final int _cursorIndexOfEn = CursorUtil.getColumnIndexOrThrow(_cursor, "en");
            final ResStr _result;
            // Only the first row is read; if several rows share the name, which one comes back
            // depends on the order SQLite returns them in.
            if (_cursor.moveToFirst()) {
                _result = new ResStr();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _result.setId(_tmpId);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _result.setName(_tmpName);
                final String _tmpDefaultValue;
                if (_cursor.isNull(_cursorIndexOfDefaultValue)) {
                    _tmpDefaultValue = null;
                } else {
                    _tmpDefaultValue = _cursor.getString(_cursorIndexOfDefaultValue);
                }
                _result.setDefaultValue(_tmpDefaultValue);
                final String _tmpMs;
                if (_cursor.isNull(_cursorIndexOfMs)) {
                    _tmpMs = null;
                } else {
                    _tmpMs = _cursor.getString(_cursorIndexOfMs);
                }
                _result.setMs(_tmpMs);
                final String _tmpZh;
                if (_cursor.isNull(_cursorIndexOfZh)) {
                    _tmpZh = null;
                } else {
                    _tmpZh = _cursor.getString(_cursorIndexOfZh);
                }
                _result.setZh(_tmpZh);
                final String _tmpEn;
                if (_cursor.isNull(_cursorIndexOfEn)) {
                    _tmpEn = null;
                } else {
                    _tmpEn = _cursor.getString(_cursorIndexOfEn);
                }
                _result.setEn(_tmpEn);
            } else {
                // When no row matches, the method returns null instead of an empty entity.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // No type converters are needed, because every column maps straight to long or String.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
