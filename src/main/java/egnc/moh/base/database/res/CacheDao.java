package egnc.moh.base.database.res;

import androidx.room.Dao;
import androidx.room.Query;

import egnc.moh.base.database.res.entity.CacheData;

import java.util.List;

@Dao
public interface CacheDao {

    /**
     * Every resource id that has server strings, joined through its R field name.
     */
    @Query("SELECT r.res_id AS id, s.`default` AS value, s.en, s.zh, s.ms FROM relation r JOIN res_str s ON r.res_name = s.res_name")
    List<CacheData> getCacheData();
}
