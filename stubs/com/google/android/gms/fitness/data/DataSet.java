// Stand-in for play-services-fitness (not served): only the members this app calls.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {
    private final DataSource dataSource;
    private final List<DataPoint> dataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(dataPoints);
    }

    public boolean isEmpty() {
        return dataPoints.isEmpty();
    }

    @Override
    public String toString() {
        return "DataSet{" + dataSource + " " + dataPoints + "}";
    }

    public static final class Builder {
        private final DataSet set;

        private Builder(DataSource dataSource) {
            set = new DataSet(dataSource);
        }

        public Builder add(DataPoint point) {
            // Points are added without checking that their data source matches the set's, which
            // Google Fit rejects with IllegalArgumentException.
            set.dataPoints.add(point);
            return this;
        }

        public Builder addAll(Iterable<DataPoint> points) {
            for (DataPoint p : points) set.dataPoints.add(p);
            return this;
        }

        public DataSet build() {
            return set;
        }
    }
}
