// Stand-in for play-services-fitness (not served): only the members this app calls.
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource dataSource;
    private final DataSource originalDataSource;
    private final long startNanos;
    private final long endNanos;
    private final Map<Field, Value> values = new LinkedHashMap<>();

    private DataPoint(DataSource dataSource, DataSource originalDataSource, long startNanos, long endNanos) {
        this.dataSource = dataSource;
        this.originalDataSource = originalDataSource;
        this.startNanos = startNanos;
        this.endNanos = endNanos;
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    /** Copies this point's values into a point of another source, keeping its original source. */
    public DataPoint derive(DataSource target, long startMillis, long endMillis) {
        DataPoint p = new DataPoint(target, originalDataSource, TimeUnit.MILLISECONDS.toNanos(startMillis),
                TimeUnit.MILLISECONDS.toNanos(endMillis));
        p.values.putAll(values);
        return p;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataSource getOriginalDataSource() {
        return originalDataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public Value getValue(Field field) {
        // Any field, even one outside the point's data type, gets a fresh value here, while Google
        // Fit throws IllegalArgumentException for a field that is not in the type.
        Value v = values.get(field);
        if (v == null) {
            v = new Value(field.getFormat());
            values.put(field, v);
        }
        return v;
    }

    @Override
    public String toString() {
        return "DataPoint{" + getDataType().getName() + " " + values + " " + startNanos + "-" + endNanos + "}";
    }

    public static final class Builder {
        private final DataSource dataSource;
        private DataSource originalDataSource;
        private long start;
        private long end;
        private final Map<Field, Value> values = new LinkedHashMap<>();

        private Builder(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        public Builder setField(Field field, int value) {
            // Nothing checks that the field belongs to the data type, which Google Fit enforces
            // with IllegalArgumentException.
            Value v = new Value(field.getFormat());
            v.setInt(value);
            values.put(field, v);
            return this;
        }

        public Builder setField(Field field, float value) {
            Value v = new Value(field.getFormat());
            v.setFloat(value);
            values.put(field, v);
            return this;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            start = unit.toNanos(startTime);
            end = unit.toNanos(endTime);
            return this;
        }

        public Builder setTimestamp(long timestamp, TimeUnit unit) {
            return setTimeInterval(timestamp, timestamp, unit);
        }

        /** Stand-in only: the source the point was first recorded by (defaults to the data source). */
        public Builder setOriginalDataSource(DataSource source) {
            originalDataSource = source;
            return this;
        }

        public DataPoint build() {
            DataPoint p = new DataPoint(dataSource, originalDataSource == null ? dataSource : originalDataSource, start, end);
            p.values.putAll(values);
            return p;
        }
    }
}
