/*
 * Runs the resource cache query on Room's cursor API and turns each joined relation and res_str
 * row into a CacheData. The statement is borrowed from RoomSQLiteQuery's pool and handed back in
 * finally together with the cursor, so both are released even when reading a row throws.
 */
package egnc.moh.base.database.res;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import egnc.moh.base.database.res.entity.CacheData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CacheDao_Impl implements CacheDao {
    private final RoomDatabase __db;

    public CacheDao_Impl(RoomDatabase __db) {
        this.__db = __db;
    }

    @Override
    public List<CacheData> getCacheData() {
        final String _sql = "SELECT r.res_id AS id, s.`default` AS value, s.en, s.zh, s.ms FROM relation r JOIN res_str s ON r.res_name = s.res_name";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The columns come in the order of the SELECT list.
            final List<CacheData> _result = new ArrayList<CacheData>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final CacheData _item = new CacheData();
                _item.setId(_cursor.getInt(0));
                // A NULL column stays null in CacheData instead of becoming a string.
                _item.setValue(_cursor.isNull(1) ? null : _cursor.getString(1));
                _item.setEn(_cursor.isNull(2) ? null : _cursor.getString(2));
                _item.setZh(_cursor.isNull(3) ? null : _cursor.getString(3));
                _item.setMs(_cursor.isNull(4) ? null : _cursor.getString(4));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // This list is empty because every column maps straight to an int or a String.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
