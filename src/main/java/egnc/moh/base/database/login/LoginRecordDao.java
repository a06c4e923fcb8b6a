package egnc.moh.base.database.login;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * The users that have logged in on this device, one row per mobile number.
 */
@Dao
public interface LoginRecordDao {

    @Query("SELECT * FROM login_record ORDER BY lastLoginTime DESC LIMIT 1")
    UserInfo getLastUser();

    @Query("SELECT * FROM login_record ORDER BY lastLoginTime DESC")
    List<UserInfo> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addUser(UserInfo user);

    @Query("DELETE FROM login_record WHERE mobile = :mobile")
    int removeUser(String mobile);

    /**
     * regionCode is a LIKE pattern, e.g. "%673" matches "+673".
     */
    @Query("SELECT * FROM login_record WHERE regionCode LIKE :regionCode AND mobile = :mobile")
    UserInfo getUserByPhone(String regionCode, String mobile);

    @Update
    int updateUser(UserInfo user);
}
