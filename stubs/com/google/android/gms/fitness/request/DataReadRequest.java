// Stand-in for play-services-fitness (not served): only the members this app calls.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    private final List<DataType> dataTypes;
    private final List<DataSource> dataSources;
    private final List<DataType> aggregatedDataTypes;
    private final List<DataSource> aggregatedDataSources;
    private final int bucketType;
    private final long bucketDurationMillis;
    private final long startMillis;
    private final long endMillis;
    private final boolean serverQueriesEnabled;

    private DataReadRequest(Builder b) {
        dataTypes = Collections.unmodifiableList(b.dataTypes);
        dataSources = Collections.unmodifiableList(b.dataSources);
        aggregatedDataTypes = Collections.unmodifiableList(b.aggregatedDataTypes);
        aggregatedDataSources = Collections.unmodifiableList(b.aggregatedDataSources);
        bucketType = b.bucketType;
        bucketDurationMillis = b.bucketDurationMillis;
        startMillis = b.startMillis;
        endMillis = b.endMillis;
        serverQueriesEnabled = b.serverQueriesEnabled;
    }

    public List<DataType> getDataTypes() { return dataTypes; }
    public List<DataSource> getDataSources() { return dataSources; }
    public List<DataType> getAggregatedDataTypes() { return aggregatedDataTypes; }
    public List<DataSource> getAggregatedDataSources() { return aggregatedDataSources; }
    /** 0 when no bucketing was asked for, else a Bucket.TYPE_* constant. */
    public int getBucketType() { return bucketType; }
    public long getBucketDuration(TimeUnit unit) { return unit.convert(bucketDurationMillis, TimeUnit.MILLISECONDS); }
    public long getStartTime(TimeUnit unit) { return unit.convert(startMillis, TimeUnit.MILLISECONDS); }
    public long getEndTime(TimeUnit unit) { return unit.convert(endMillis, TimeUnit.MILLISECONDS); }
    public boolean isServerQueriesEnabled() { return serverQueriesEnabled; }

    public static final class Builder {
        private final List<DataType> dataTypes = new ArrayList<>();
        private final List<DataSource> dataSources = new ArrayList<>();
        private final List<DataType> aggregatedDataTypes = new ArrayList<>();
        private final List<DataSource> aggregatedDataSources = new ArrayList<>();
        private int bucketType;
        private long bucketDurationMillis;
        private long startMillis;
        private long endMillis;
        private boolean serverQueriesEnabled;

        /**
         * Unlike the library, which rejects a type already added for aggregation and skips
         * repeats, this stub appends duplicates and lets one type be both read and aggregated.
         */
        public Builder read(DataType dataType) { dataTypes.add(dataType); return this; }
        public Builder read(DataSource dataSource) { dataSources.add(dataSource); return this; }
        /**
         * The library throws for an input type that has no aggregate type, but this stub accepts
         * any type.
         */
        public Builder aggregate(DataType inputDataType) { aggregatedDataTypes.add(inputDataType); return this; }
        /** The output type is implied by the input type here; the second argument is not needed. */
        public Builder aggregate(DataType inputDataType, DataType outputDataType) { return aggregate(inputDataType); }
        public Builder aggregate(DataSource dataSource) { aggregatedDataSources.add(dataSource); return this; }
        public Builder bucketByTime(int duration, TimeUnit unit) { return bucket(Bucket.TYPE_TIME, duration, unit); }
        public Builder bucketBySession(int minDuration, TimeUnit unit) { return bucket(Bucket.TYPE_SESSION, minDuration, unit); }
        public Builder bucketByActivityType(int minDuration, TimeUnit unit) { return bucket(Bucket.TYPE_ACTIVITY_TYPE, minDuration, unit); }
        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }
        public Builder enableServerQueries() { serverQueriesEnabled = true; return this; }

        private Builder bucket(int type, int duration, TimeUnit unit) {
            if (bucketType != 0) throw new IllegalArgumentException("Bucketing strategy already set");
            if (duration <= 0) throw new IllegalArgumentException("Must specify a valid minimum duration: " + duration);
            bucketType = type;
            bucketDurationMillis = unit.toMillis(duration);
            return this;
        }

        public DataReadRequest build() {
            if (dataTypes.isEmpty() && dataSources.isEmpty() && aggregatedDataTypes.isEmpty() && aggregatedDataSources.isEmpty())
                throw new IllegalStateException("Must add at least one data source (aggregated or detailed)");
            if (startMillis <= 0) throw new IllegalStateException("Invalid start time: " + startMillis);
            if (endMillis <= startMillis) throw new IllegalStateException("Invalid end time: " + endMillis);
            if (bucketType == 0 && !(aggregatedDataTypes.isEmpty() && aggregatedDataSources.isEmpty()))
                throw new IllegalStateException("Must specify a valid bucketing strategy while requesting aggregation");
            return new DataReadRequest(this);
        }
    }
}
