/*
 * Only CacheDao_Impl fills this class, one object per row. id comes from relation, value from
 * res_str's default column, and en, zh and ms from the columns of the same names. Any string stays
 * null when its column is NULL.
 */
package egnc.moh.base.database.res.entity;

/**
 * A row of the cache query: a resource id with its server strings.
 */
public class CacheData {
    private int id;
    private String value;
    private String en;
    private String zh;
    private String ms;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getZh() {
        return zh;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }

    public String getMs() {
        return ms;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }
}
