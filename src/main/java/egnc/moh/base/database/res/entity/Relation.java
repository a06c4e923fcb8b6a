package egnc.moh.base.database.res.entity;

/**
 * A row of relation (an Android resource id and its R field name).
 */
public class Relation {
    private int resId;
    private String name;

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
