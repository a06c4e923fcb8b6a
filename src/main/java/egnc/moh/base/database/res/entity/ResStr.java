/*
 * Holds one res_str row: a string resource's name with its default text and its ms, zh and en
 * variants.
 */
package egnc.moh.base.database.res.entity;

/**
 * A row of res_str.
 */
public class ResStr {
    private long id;
    /**
     * CacheDao's join matches this against relation.res_name, which links the text to a resource
     * id.
     */
    private String name;
    /**
     * The join reads this from the default column and returns it as value.
     */
    private String defaultValue;
    private String ms;
    private String zh;
    private String en;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getMs() {
        return ms;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }

    public String getZh() {
        return zh;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }
}
