// Stand-in for play-services-fitness (not served): only the members this app calls.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.Collections;
import java.util.List;

public final class DataReadResponse {
    private final List<DataSet> dataSets;
    private final List<Bucket> buckets;

    /** Stand-in only: responses are made by the history client. */
    public DataReadResponse(List<DataSet> dataSets, List<Bucket> buckets) {
        this.dataSets = Collections.unmodifiableList(dataSets);
        this.buckets = Collections.unmodifiableList(buckets);
    }

    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    /** Never null: a type that was not read gives an empty set. */
    public DataSet getDataSet(DataType dataType) {
        for (DataSet s : dataSets) {
            if (s.getDataType() == dataType) return s;
        }
        return DataSet.builder(new DataSource.Builder().setDataType(dataType).setType(DataSource.TYPE_DERIVED).build()).build();
    }
}
