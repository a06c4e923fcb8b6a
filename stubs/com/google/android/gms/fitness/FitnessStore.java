// Stand-in for play-services-fitness (not served): the in-process data the stand-in clients read and write.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class FitnessStore {
    static final Set<DataType> SUBSCRIPTIONS = ConcurrentHashMap.newKeySet();
    /**
     * Points and sessions exist only in this process's memory and start empty on each run, unlike
     * Google Fit, which keeps history on the device and the signed-in account.
     */
    private static final List<DataPoint> POINTS = new ArrayList<>();
    private static final List<Session> SESSIONS = new ArrayList<>();

    private FitnessStore() {
    }

    static synchronized void addPoints(List<DataPoint> points) {
        POINTS.addAll(points);
    }

    static synchronized void addSession(Session session) {
        SESSIONS.add(session);
    }

    static synchronized List<Session> sessions() {
        return new ArrayList<>(SESSIONS);
    }

    /** Points of the type whose start lies in [start, end]. */
    static synchronized List<DataPoint> points(DataType type, long start, long end) {
        List<DataPoint> out = new ArrayList<>();
        for (DataPoint p : POINTS) {
            long s = p.getStartTime(TimeUnit.MILLISECONDS);
            if (p.getDataType() == type && s >= start && s <= end) out.add(p);
        }
        return out;
    }

    static DataSource derivedSource(DataType type) {
        return new DataSource.Builder().setAppPackageName("com.google.android.gms").setDataType(type)
                .setType(DataSource.TYPE_DERIVED).setStreamName("merged").build();
    }

    /**
     * Aggregates points of one input type over [start, end]. Sums (steps, calories, distance) give one
     * point per original source, so user-entered data stays apart; heart rate and speed give one summary
     * point (average, max, min); other types are copied as they are.
     */
    static DataSet aggregate(DataType inputType, List<DataPoint> points, long start, long end) {
        DataType outType = DataType.getAggregateType(inputType);
        DataSource out = new DataSource.Builder().setAppPackageName("com.google.android.gms").setDataType(outType)
                .setType(DataSource.TYPE_DERIVED).setStreamName("aggregated").build();
        DataSet.Builder set = DataSet.builder(out);
        if (points.isEmpty()) return set.build();
        if (outType != inputType) {
            Field in = inputType.getFields().get(0);
            float sum = 0, max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
            for (DataPoint p : points) {
                float v = p.getValue(in).asFloat();
                sum += v;
                max = Math.max(max, v);
                min = Math.min(min, v);
            }
            set.add(DataPoint.builder(out).setField(Field.FIELD_AVERAGE, sum / points.size())
                    .setField(Field.FIELD_MAX, max).setField(Field.FIELD_MIN, min)
                    .setTimeInterval(start, end, TimeUnit.MILLISECONDS).build());
            return set.build();
        }
        if (inputType != DataType.TYPE_STEP_COUNT_DELTA && inputType != DataType.TYPE_CALORIES_EXPENDED
                && inputType != DataType.TYPE_DISTANCE_DELTA) {
            return set.addAll(points).build();
        }
        Field field = inputType.getFields().get(0);
        // Google Fit returns one merged point for a summed type; this stub keeps a separate total
        // for each original source.
        Map<DataSource, float[]> sums = new LinkedHashMap<>();
        Map<DataSource, DataPoint> first = new LinkedHashMap<>();
        for (DataPoint p : points) {
            float[] acc = sums.get(p.getOriginalDataSource());
            if (acc == null) {
                acc = new float[1];
                sums.put(p.getOriginalDataSource(), acc);
                first.put(p.getOriginalDataSource(), p);
            }
            acc[0] += p.getValue(field).asFloat();
        }
        for (Map.Entry<DataSource, float[]> e : sums.entrySet()) {
            DataPoint p = first.get(e.getKey()).derive(out, start, end);
            if (field.getFormat() == Field.FORMAT_INT32) p.getValue(field).setInt(Math.round(e.getValue()[0]));
            else p.getValue(field).setFloat(e.getValue()[0]);
            set.add(p);
        }
        return set.build();
    }

}
