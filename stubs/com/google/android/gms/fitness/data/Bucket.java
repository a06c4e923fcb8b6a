// Stand-in for play-services-fitness (not served): only the members this app calls.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Bucket {
    public static final int TYPE_TIME = 1;
    public static final int TYPE_SESSION = 2;
    public static final int TYPE_ACTIVITY_TYPE = 3;

    private final int bucketType;
    private final long startMillis;
    private final long endMillis;
    private final Session session;
    private final String activity;
    private final List<DataSet> dataSets = new ArrayList<>();

    /** Stand-in only: buckets are made by the history client. */
    public Bucket(int bucketType, long startMillis, long endMillis, Session session, String activity, List<DataSet> dataSets) {
        this.bucketType = bucketType;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.session = session;
        this.activity = activity;
        this.dataSets.addAll(dataSets);
    }

    public int getBucketType() {
        return bucketType;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public Session getSession() {
        return session;
    }

    public String getActivity() {
        return activity;
    }

    public List<DataSet> getDataSets() {
        return Collections.unmodifiableList(dataSets);
    }

    /** Null when the bucket holds no set of that type. */
    public DataSet getDataSet(DataType dataType) {
        for (DataSet s : dataSets) {
            if (s.getDataType() == dataType) return s;
        }
        return null;
    }
}
