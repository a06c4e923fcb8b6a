/*
 * Room access to res_config: a bulk insert that replaces conflicting rows, and a lookup of one row
 * by its res_name.
 */
package egnc.moh.base.database.res;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import egnc.moh.base.database.res.entity.ResConfig;

@Dao
public interface ResConfigDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(ResConfig... resConfigs);

    @Query("SELECT * FROM res_config WHERE res_name = :name")
    ResConfig getResStrByName(String name);
}
