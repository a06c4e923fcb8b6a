/*
 * Plain mutable holder of one form field. Its item list holds further CompleteInfoItem objects, so
 * one config entry can describe a nested tree of fields. Values can be set all at once through the
 * full constructor or one by one through the setters, and are read back through the getters.
 */
package egnc.moh.obdetia.nativeLib.model;

import java.util.List;
import java.util.Map;

/**
 * One field of a member form, as the server config describes it: apiKey/key name the submitted
 * value, item holds sub-fields or choices, text carries a phone row's country (iso2, regionCode)
 * and pre a fixed prefix.
 */
public class CompleteInfoItem {
    private String apiKey;
    private String key;
    private String label;
    private String placeholder;
    private String type;
    private String value;
    /**
     * Typed as Object, so it can hold whatever shape the config supplies; readers must check its
     * type before using it.
     */
    private Object defaultShowValue;
    private Map<String, Object> text;
    /**
     * Recursive: each child is itself a CompleteInfoItem with its own item list, and the list is
     * null when no children are set.
     */
    private List<CompleteInfoItem> item;
    /**
     * Object-typed like defaultShowValue and extra, so its runtime type depends on what was
     * stored.
     */
    private Object pre;
    private boolean needDefault;
    private Object extra;
    /**
     * Read through isRequired and written through setRequired rather than through a get/set pair.
     */
    private boolean isRequired;
    private String error_info;
    private int position;

    /**
     * Leaves every reference field null, both booleans false and position 0.
     */
    public CompleteInfoItem() {
    }

    /**
     * Assigns each of the fifteen arguments to the field of the same name, in declaration order.
     */
    public CompleteInfoItem(String apiKey, String key, String label, String placeholder, String type, String value,
                            Object defaultShowValue, Map<String, Object> text, List<CompleteInfoItem> item, Object pre,
                            boolean needDefault, Object extra, boolean isRequired, String error_info, int position) {
        this.apiKey = apiKey;
        this.key = key;
        this.label = label;
        this.placeholder = placeholder;
        this.type = type;
        this.value = value;
        this.defaultShowValue = defaultShowValue;
        this.text = text;
        this.item = item;
        this.pre = pre;
        this.needDefault = needDefault;
        this.extra = extra;
        this.isRequired = isRequired;
        this.error_info = error_info;
        this.position = position;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Object getDefaultShowValue() {
        return defaultShowValue;
    }

    public void setDefaultShowValue(Object defaultShowValue) {
        this.defaultShowValue = defaultShowValue;
    }

    /**
     * Returns the stored map itself, so changes made through it change this item.
     */
    public Map<String, Object> getText() {
        return text;
    }

    public void setText(Map<String, Object> text) {
        this.text = text;
    }

    /**
     * Returns the stored list itself, not a copy; adding or removing children through it changes
     * this item.
     */
    public List<CompleteInfoItem> getItem() {
        return item;
    }

    public void setItem(List<CompleteInfoItem> item) {
        this.item = item;
    }

    public Object getPre() {
        return pre;
    }

    public void setPre(Object pre) {
        this.pre = pre;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public String getError_info() {
        return error_info;
    }

    public void setError_info(String error_info) {
        this.error_info = error_info;
    }
}
