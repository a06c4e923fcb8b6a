/*
 * Two-level picker data: each option carries a list of child options. Both levels implement
 * IPickerViewData, so the picker shows their name.
 */
package egnc.moh.obdetia.nativeLib.model;

import com.contrarywind.interfaces.IPickerViewData;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker option (shown by name, submitted by value) with the options that depend on it.
 */
public class DependOptions implements IPickerViewData {
    private String name;
    private String value;
    /**
     * Starts empty, so a newly created option returns an empty list rather than null.
     */
    private List<DependChildren> children = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<DependChildren> getChildren() {
        return children;
    }

    @Override
    public String getPickerViewText() {
        return name;
    }

    /**
     * Child option: it has a name only, with no value and no setter.
     */
    public static class DependChildren implements IPickerViewData {
        private String name;

        public String getName() {
            return name;
        }

        @Override
        public String getPickerViewText() {
            return name;
        }
    }
}
