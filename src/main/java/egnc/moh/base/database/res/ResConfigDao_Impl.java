/*
 * Implements ResConfigDao over a RoomDatabase. insertAll writes every ResConfig through one INSERT
 * OR REPLACE inside a single transaction. getResStrByName finds a row by res_name and maps it
 * back, or returns null. Each query's statement comes from Room's pool and is released with its
 * cursor in finally.
 */
package egnc.moh.base.database.res;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import egnc.moh.base.database.res.entity.ResConfig;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ResConfigDao_Impl implements ResConfigDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ResConfig> __insertionAdapterOfResConfig;

    public ResConfigDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfResConfig = new EntityInsertionAdapter<ResConfig>(__db) {
            public String createQuery() {
                // res_name is unique, so a row for a known key replaces the old one.
                return "INSERT OR REPLACE INTO `res_config` (`id`,`res_name`,`default`) VALUES (nullif(?, 0),?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, ResConfig value) {
                // nullif in the insert SQL turns an id of 0 into NULL, so a ResConfig with no id
                // yet is written with a NULL id rather than 0. A nonzero id such as 7 is written
                // as it is.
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
            }
        };
    }

    @Override
    public void insertAll(final ResConfig... resConfigs) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfResConfig.insert(resConfigs);
            // This is marked only after every row is in; if an insert throws, endTransaction
            // undoes the whole batch.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public ResConfig getResStrByName(final String name) {
        final String _sql = "SELECT * FROM res_config WHERE res_name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null name binds SQL NULL, and res_name = NULL is never true in SQL, so a null name
        // always gives a null result.
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Indexes come by name because of SELECT *. The defaultValue field lives in the column
            // called default, which is quoted in the insert because default is an SQL keyword.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "res_name");
            final int _cursorIndexOfDefaultValue = CursorUtil.getColumnIndexOrThrow(_cursor, "default");
            final ResConfig _result;
            if (_cursor.moveToFirst()) {
                _result = new ResConfig();
                // Read as a long to match ResConfig's long id.
                _result.setId(_cursor.getLong(_cursorIndexOfId));
                _result.setName(_cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName));
                _result.setDefaultValue(_cursor.isNull(_cursorIndexOfDefaultValue) ? null : _cursor.getString(_cursorIndexOfDefaultValue));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
