/*
 * Implements RelationDao over a RoomDatabase. insertAll binds every Relation into one prepared
 * INSERT OR REPLACE through an EntityInsertionAdapter and runs the whole batch in one transaction,
 * so the rows are stored together or not at all. getRelationById runs a one-parameter SELECT and
 * maps the first row, or returns null when no row matches.
 */
package egnc.moh.base.database.res;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import egnc.moh.base.database.res.entity.Relation;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RelationDao_Impl implements RelationDao {
    private final RoomDatabase __db;

    // Built once per DAO; it holds the insert SQL and the way a Relation's fields fill its two
    // placeholders.
    private final EntityInsertionAdapter<Relation> __insertionAdapterOfRelation;

    public RelationDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRelation = new EntityInsertionAdapter<Relation>(__db) {
            public String createQuery() {
                // res_id is the key, so indexing the R classes again replaces the old rows.
                return "INSERT OR REPLACE INTO `relation` (`res_id`,`res_name`) VALUES (?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, Relation value) {
                // Placeholders are 1-based and follow the column list of createQuery: 1 is res_id
                // and 2 is res_name.
                stmt.bindLong(1, value.getResId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
            }
        };
    }

    @Override
    public void insertAll(final Relation... relations) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfRelation.insert(relations);
            // This is reached only after every row has been inserted; if insert throws,
            // endTransaction rolls the whole batch back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Relation getRelationById(final int resId) {
        final String _sql = "SELECT * FROM relation WHERE res_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, resId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Indexes are looked up by name because SELECT * fixes no column order; a missing
            // column throws instead of reading a wrong index.
            final int _cursorIndexOfResId = CursorUtil.getColumnIndexOrThrow(_cursor, "res_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "res_name");
            final Relation _result;
            // Only the first row is read, and no match gives null, so callers must check the
            // result.
            if (_cursor.moveToFirst()) {
                _result = new Relation();
                _result.setResId(_cursor.getInt(_cursorIndexOfResId));
                _result.setName(_cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName));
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
