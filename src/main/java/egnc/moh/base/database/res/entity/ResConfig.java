/*
 * Holds one res_config row; ResConfigDao_Impl fills it and reads it.
 */
package egnc.moh.base.database.res.entity;

/**
 * A row of res_config.
 */
public class ResConfig {
    /**
     * 0 means no id has been given yet; the insert writes it as NULL.
     */
    private long id;
    private String name;
    /**
     * Stored in the column called default.
     */
    private String defaultValue;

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
}
