// Stand-in for play-services-fitness (not served): only the members this app calls.
package com.google.android.gms.fitness.data;

public final class Value {
    private final int format;
    /**
     * No accessor here checks the format, while the library throws when the format does not match.
     */
    private float value;

    public Value(int format) {
        this.format = format;
    }

    public int getFormat() {
        return format;
    }

    public int asInt() {
        return Math.round(value);
    }

    public float asFloat() {
        return value;
    }

    public void setInt(int v) {
        value = v;
    }

    public void setFloat(float v) {
        value = v;
    }

    @Override
    public String toString() {
        return format == Field.FORMAT_INT32 ? String.valueOf(asInt()) : String.valueOf(value);
    }
}
