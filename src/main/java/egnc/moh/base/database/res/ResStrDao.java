/*
 * Room access to res_str, which holds server strings keyed by res_name, each with a default text
 * and values for each language. It can replace rows in bulk, delete or update a single row, empty
 * the table, list every row, or find one row by name.
 */
package egnc.moh.base.database.res;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import egnc.moh.base.database.res.entity.ResStr;

import java.util.List;

@Dao
public interface ResStrDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(ResStr... resStrs);

    @Delete
    void delete(ResStr resStr);

    @Update
    void update(ResStr resStr);

    @Query("DELETE FROM res_str")
    void deleteAll();

    @Query("SELECT * FROM res_str")
    List<ResStr> getAll();

    @Query("SELECT * FROM res_str WHERE res_name = :name")
    ResStr getResStrByName(String name);
}
