/*
 * Room access to the relation table: a bulk insert that replaces conflicting rows, and a lookup of
 * one row by resource id.
 */
package egnc.moh.base.database.res;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import egnc.moh.base.database.res.entity.Relation;

@Dao
public interface RelationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(Relation... relations);

    @Query("SELECT * FROM relation WHERE res_id = :resId")
    Relation getRelationById(int resId);
}
