/*
 * Implements LoginRecordDao over the login_record table. Writes go through statement adapters
 * inside a transaction. Reads pass SQL to the private query helper, which maps each row with
 * __entityCursorConverter_UserInfo. addUser uses INSERT OR REPLACE, updateUser matches on id, and
 * removeUser reuses one shared DELETE statement, taken and given back on each call. The adapters
 * and that statement are built once in the constructor and hold the RoomDatabase passed in; both
 * adapters bind the thirteen columns in the order of the CREATE TABLE in AppDatabase_Impl.
 */
package egnc.moh.base.database.login;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LoginRecordDao_Impl implements LoginRecordDao {
    // Database that every statement and transaction here runs against.
    private final RoomDatabase __db;

    // Binds one UserInfo into the INSERT OR REPLACE that addUser runs.
    private final EntityInsertionAdapter<UserInfo> __insertionAdapterOfUserInfo;

    // Binds one UserInfo into the UPDATE, with its id bound twice: once as the new value and once
    // in the WHERE.
    private final EntityDeletionOrUpdateAdapter<UserInfo> __updateAdapterOfUserInfo;

    // acquire hands out the cached statement when it is free, and release gives it back for the
    // next call.
    private final SharedSQLiteStatement __preparedStmtOfRemoveUser;

    public LoginRecordDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUserInfo = new EntityInsertionAdapter<UserInfo>(__db) {
            public String createQuery() {
                // An id of 0 becomes a new row; mobile is unique, so the same number replaces its
                // old row.
                return "INSERT OR REPLACE INTO `login_record` (`id`,`userId`,`memberId`,`copyMemberId`,`certificateStatus`,`idNumber`,`idType`,`profilePicLink`,`memberNickName`,`mobile`,`regionCode`,`lastLoginTime`,`owner`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, UserInfo value) {
                // id goes in as a plain long; a nonzero id such as 7 keeps that id and replaces
                // row 7 if it exists.
                stmt.bindLong(1, value.getId());
                // Each nullable string binds NULL when absent, since bindString rejects a null
                // value.
                if (value.getUserId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getUserId());
                }
                if (value.getMemberId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getMemberId());
                }
                if (value.getCopyMemberId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getCopyMemberId());
                }
                if (value.getCertificateStatus() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getCertificateStatus());
                }
                if (value.getIdNumber() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getIdNumber());
                }
                if (value.getIdType() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getIdType());
                }
                if (value.getProfilePicLink() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getProfilePicLink());
                }
                if (value.getMemberNickName() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getMemberNickName());
                }
                if (value.getMobile() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getMobile());
                }
                if (value.getRegionCode() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getRegionCode());
                }
                // lastLoginTime and owner come from primitive getters and are always bound, which
                // suits their NOT NULL columns.
                stmt.bindLong(12, value.getLastLoginTime());
                stmt.bindLong(13, value.getOwner());
            }
        };

        this.__updateAdapterOfUserInfo = new EntityDeletionOrUpdateAdapter<UserInfo>(__db) {
            public String createQuery() {
                // OR ABORT: a change that breaks a constraint, such as moving mobile to a number
                // another row holds, fails and undoes that statement.
                return "UPDATE OR ABORT `login_record` SET `id` = ?,`userId` = ?,`memberId` = ?,`copyMemberId` = ?,`certificateStatus` = ?,`idNumber` = ?,`idType` = ?,`profilePicLink` = ?,`memberNickName` = ?,`mobile` = ?,`regionCode` = ?,`lastLoginTime` = ?,`owner` = ? WHERE `id` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, UserInfo value) {
                stmt.bindLong(1, value.getId());
                if (value.getUserId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getUserId());
                }
                if (value.getMemberId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getMemberId());
                }
                if (value.getCopyMemberId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getCopyMemberId());
                }
                if (value.getCertificateStatus() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getCertificateStatus());
                }
                if (value.getIdNumber() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getIdNumber());
                }
                if (value.getIdType() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getIdType());
                }
                if (value.getProfilePicLink() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getProfilePicLink());
                }
                if (value.getMemberNickName() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getMemberNickName());
                }
                if (value.getMobile() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getMobile());
                }
                if (value.getRegionCode() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getRegionCode());
                }
                stmt.bindLong(12, value.getLastLoginTime());
                stmt.bindLong(13, value.getOwner());
                // The WHERE value; an id that matches no row changes nothing.
                stmt.bindLong(14, value.getId());
            }
        };

        this.__preparedStmtOfRemoveUser = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                final String _query = "DELETE FROM login_record WHERE mobile = ?";
                return _query;
            }
        };
    }

    @Override
    public void addUser(final UserInfo user) {
        // Guards against running this blocking call inside a suspending Room transaction.
        __db.assertNotSuspendingTransaction();
        // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfUserInfo.insert(user);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int updateUser(final UserInfo user) {
        __db.assertNotSuspendingTransaction();
        // handle returns the rows changed: 1 when a row with this id exists, 0 otherwise.
        int _total = 0;
        __db.beginTransaction();
        try {
            _total += __updateAdapterOfUserInfo.handle(user);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int removeUser(final String mobile) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveUser.acquire();
        // A null mobile binds NULL, and mobile = NULL is never true in SQL, so nothing is deleted
        // and 0 is returned.
        if (mobile == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, mobile);
        }
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            // Released only after the transaction ends, whether the delete succeeded or threw.
            __preparedStmtOfRemoveUser.release(_stmt);
        }
    }

    @Override
    public UserInfo getLastUser() {
        // LIMIT 1 gives at most one row, and an empty table yields null rather than an exception.
        final List<UserInfo> _list = query("SELECT * FROM login_record ORDER BY lastLoginTime DESC LIMIT 1");
        return _list.isEmpty() ? null : _list.get(0);
    }

    @Override
    public List<UserInfo> getAll() {
        // Newest login first; an empty table gives an empty list.
        return query("SELECT * FROM login_record ORDER BY lastLoginTime DESC");
    }

    @Override
    public UserInfo getUserByPhone(final String regionCode, final String mobile) {
        // regionCode is matched as a LIKE pattern and mobile exactly; the unique mobile index lets
        // at most one row match, and a null argument matches nothing, giving null.
        final List<UserInfo> _list = query("SELECT * FROM login_record WHERE regionCode LIKE ? AND mobile = ?", regionCode, mobile);
        return _list.isEmpty() ? null : _list.get(0);
    }

    /**
     * Runs a SELECT * over login_record with the given string arguments, a null binding NULL.
     */
    private List<UserInfo> query(final String _sql, final String... args) {
        // Placeholders count from 1, so args[i] binds at i + 1; the pooled statement is sized to
        // the argument count.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, args.length);
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                _statement.bindNull(i + 1);
            } else {
                _statement.bindString(i + 1, args[i]);
            }
        }
        __db.assertNotSuspendingTransaction();
        // false asks for the live cursor rather than a copy, and null means no cancellation
        // signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // getCount presizes the list to the number of rows.
            final List<UserInfo> _result = new ArrayList<UserInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(__entityCursorConverter_UserInfo(_cursor));
            }
            return _result;
        } finally {
            // The cursor is closed and the statement returned to the pool even if mapping a row
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    private UserInfo __entityCursorConverter_UserInfo(Cursor _cursor) {
        // Column indexes are looked up by name for each row, and a missing column throws, so the
        // SELECT must return every login_record column.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
        final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
        final int _cursorIndexOfCopyMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "copyMemberId");
        final int _cursorIndexOfCertificateStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "certificateStatus");
        final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "idNumber");
        final int _cursorIndexOfIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "idType");
        final int _cursorIndexOfProfilePicLink = CursorUtil.getColumnIndexOrThrow(_cursor, "profilePicLink");
        final int _cursorIndexOfMemberNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "memberNickName");
        final int _cursorIndexOfMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile");
        final int _cursorIndexOfRegionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "regionCode");
        final int _cursorIndexOfLastLoginTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLoginTime");
        final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
        final UserInfo _entity = new UserInfo();
        // id, lastLoginTime and owner are read with no null check, as their columns are NOT NULL.
        _entity.setId(_cursor.getLong(_cursorIndexOfId));
        // NULL text columns come back as null, not as an empty string.
        _entity.setUserId(_cursor.isNull(_cursorIndexOfUserId) ? null : _cursor.getString(_cursorIndexOfUserId));
        _entity.setMemberId(_cursor.isNull(_cursorIndexOfMemberId) ? null : _cursor.getString(_cursorIndexOfMemberId));
        _entity.setCopyMemberId(_cursor.isNull(_cursorIndexOfCopyMemberId) ? null : _cursor.getString(_cursorIndexOfCopyMemberId));
        _entity.setCertificateStatus(_cursor.isNull(_cursorIndexOfCertificateStatus) ? null : _cursor.getString(_cursorIndexOfCertificateStatus));
        _entity.setIdNumber(_cursor.isNull(_cursorIndexOfIdNumber) ? null : _cursor.getString(_cursorIndexOfIdNumber));
        _entity.setIdType(_cursor.isNull(_cursorIndexOfIdType) ? null : _cursor.getString(_cursorIndexOfIdType));
        _entity.setProfilePicLink(_cursor.isNull(_cursorIndexOfProfilePicLink) ? null : _cursor.getString(_cursorIndexOfProfilePicLink));
        _entity.setMemberNickName(_cursor.isNull(_cursorIndexOfMemberNickName) ? null : _cursor.getString(_cursorIndexOfMemberNickName));
        _entity.setMobile(_cursor.isNull(_cursorIndexOfMobile) ? null : _cursor.getString(_cursorIndexOfMobile));
        _entity.setRegionCode(_cursor.isNull(_cursorIndexOfRegionCode) ? null : _cursor.getString(_cursorIndexOfRegionCode));
        _entity.setLastLoginTime(_cursor.getLong(_cursorIndexOfLastLoginTime));
        _entity.setOwner(_cursor.getInt(_cursorIndexOfOwner));
        return _entity;
    }

    public static List<Class<?>> getRequiredConverters() {
        // No type converters: every column maps straight to a string, long or int.
        return Collections.emptyList();
    }
}
