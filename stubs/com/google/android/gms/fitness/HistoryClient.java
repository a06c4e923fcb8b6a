// Stand-in for play-services-fitness (not served): only the members this app calls, plus insertData to feed it.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    HistoryClient(Context context) {
    }

    public Task<Void> insertData(DataSet dataSet) {
        // Points are stored without validation, and the returned task is already complete. The
        // real client checks the data set, writes asynchronously and can fail the task.
        FitnessStore.addPoints(dataSet.getDataPoints());
        return Tasks.forResult(null);
    }

    /** Today's total (local midnight to now) of the type. */
    public Task<DataSet> readDailyTotal(DataType dataType) {
        Calendar c = Calendar.getInstance();
        long end = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long start = c.getTimeInMillis();
        DataSet per = FitnessStore.aggregate(dataType, FitnessStore.points(dataType, start, end), start, end);
        if (per.getDataPoints().size() <= 1) return Tasks.forResult(per);
        // The daily total is one point across all sources.
        float sum = 0;
        for (DataPoint p : per.getDataPoints()) sum += p.getValue(dataType.getFields().get(0)).asFloat();
        DataPoint.Builder b = DataPoint.builder(per.getDataSource()).setTimeInterval(start, end, TimeUnit.MILLISECONDS);
        if (dataType.getFields().get(0).getFormat() == com.google.android.gms.fitness.data.Field.FORMAT_INT32) {
            b.setField(dataType.getFields().get(0), Math.round(sum));
        } else {
            b.setField(dataType.getFields().get(0), sum);
        }
        return Tasks.forResult(DataSet.builder(per.getDataSource()).add(b.build()).build());
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        List<DataSet> sets = new ArrayList<>();
        List<Bucket> buckets = new ArrayList<>();
        if (request.getBucketType() == 0) {
            sets.addAll(dataSetsFor(request, start, end, null));
            return Tasks.forResult(new DataReadResponse(sets, buckets));
        }
        long min = request.getBucketDuration(TimeUnit.MILLISECONDS);
        switch (request.getBucketType()) {
            case Bucket.TYPE_TIME:
                for (long s = start; s < end; s += min) {
                    long e = Math.min(s + min, end);
                    buckets.add(new Bucket(Bucket.TYPE_TIME, s, e, null, null, dataSetsFor(request, s, e - 1, null)));
                }
                break;
            case Bucket.TYPE_SESSION:
                for (Session session : sessionsIn(start, end)) {
                    long s = session.getStartTime(TimeUnit.MILLISECONDS);
                    long e = sessionEnd(session);
                    if (e - s < min) continue;
                    buckets.add(new Bucket(Bucket.TYPE_SESSION, s, e, session, session.getActivity(), dataSetsFor(request, s, e, null)));
                }
                break;
            // Google Fit builds activity-type buckets from activity segment data, but this stub
            // builds them from stored sessions, so a range with no sessions yields at most the
            // unknown bucket.
            default:
                // Activity-type buckets: the sessions of one activity, and the rest of the range as unknown.
                Map<String, List<long[]>> byActivity = new LinkedHashMap<>();
                for (Session session : sessionsIn(start, end)) {
                    List<long[]> ranges = byActivity.get(session.getActivity());
                    if (ranges == null) {
                        ranges = new ArrayList<>();
                        byActivity.put(session.getActivity(), ranges);
                    }
                    ranges.add(new long[]{Math.max(start, session.getStartTime(TimeUnit.MILLISECONDS)), Math.min(end, sessionEnd(session))});
                }
                List<long[]> all = new ArrayList<>();
                for (Map.Entry<String, List<long[]>> entry : byActivity.entrySet()) {
                    long total = 0, s = Long.MAX_VALUE, e = Long.MIN_VALUE;
                    for (long[] r : entry.getValue()) {
                        total += r[1] - r[0];
                        s = Math.min(s, r[0]);
                        e = Math.max(e, r[1]);
                    }
                    all.addAll(entry.getValue());
                    if (total < min) continue;
                    buckets.add(new Bucket(Bucket.TYPE_ACTIVITY_TYPE, s, e, null, entry.getKey(), dataSetsFor(request, start, end, entry.getValue())));
                }
                List<DataSet> rest = dataSetsOutside(request, start, end, all);
                boolean any = false;
                for (DataSet d : rest) any |= !d.isEmpty();
                if (any) buckets.add(new Bucket(Bucket.TYPE_ACTIVITY_TYPE, start, end, null, FitnessActivities.UNKNOWN, rest));
        }
        return Tasks.forResult(new DataReadResponse(sets, buckets));
    }

    private static List<Session> sessionsIn(long start, long end) {
        List<Session> out = new ArrayList<>();
        for (Session s : FitnessStore.sessions()) {
            if (s.getStartTime(TimeUnit.MILLISECONDS) <= end && sessionEnd(s) >= start) out.add(s);
        }
        return out;
    }

    private static long sessionEnd(Session s) {
        return s.isOngoing() ? System.currentTimeMillis() : s.getEndTime(TimeUnit.MILLISECONDS);
    }

    /** Every requested set over [start, end], keeping only points inside ranges when ranges are given. */
    private static List<DataSet> dataSetsFor(DataReadRequest request, long start, long end, List<long[]> ranges) {
        List<DataSet> out = new ArrayList<>();
        for (DataType t : request.getAggregatedDataTypes()) {
            out.add(FitnessStore.aggregate(t, keep(FitnessStore.points(t, start, end), ranges, true), start, end));
        }
        for (DataSource src : request.getAggregatedDataSources()) {
            DataType t = src.getDataType();
            out.add(FitnessStore.aggregate(t, keep(FitnessStore.points(t, start, end), ranges, true), start, end));
        }
        for (DataType t : request.getDataTypes()) {
            out.add(DataSet.builder(FitnessStore.derivedSource(t)).addAll(keep(FitnessStore.points(t, start, end), ranges, true)).build());
        }
        for (DataSource src : request.getDataSources()) {
            List<DataPoint> pts = new ArrayList<>();
            for (DataPoint p : keep(FitnessStore.points(src.getDataType(), start, end), ranges, true)) {
                // Any derived source gets every stored point of its type, from every app, whereas
                // Google Fit returns only the data of the named stream.
                if (src.getType() == DataSource.TYPE_DERIVED || src.equals(p.getDataSource())) pts.add(p);
            }
            out.add(DataSet.builder(src).addAll(pts).build());
        }
        return out;
    }

    private static List<DataSet> dataSetsOutside(DataReadRequest request, long start, long end, List<long[]> ranges) {
        List<DataSet> inside = dataSetsFor(request, start, end, null);
        List<DataSet> out = new ArrayList<>();
        for (DataSet d : inside) {
            // Rebuild each set from the points that fall in no session.
            DataType in = d.getDataType() == DataType.AGGREGATE_HEART_RATE_SUMMARY ? DataType.TYPE_HEART_RATE_BPM
                    : d.getDataType() == DataType.AGGREGATE_SPEED_SUMMARY ? DataType.TYPE_SPEED : d.getDataType();
            List<DataPoint> pts = keep(FitnessStore.points(in, start, end), ranges, false);
            out.add(d.getDataSource().getStreamName().equals("aggregated")
                    ? FitnessStore.aggregate(in, pts, start, end)
                    : DataSet.builder(d.getDataSource()).addAll(pts).build());
        }
        return out;
    }

    private static List<DataPoint> keep(List<DataPoint> points, List<long[]> ranges, boolean inside) {
        if (ranges == null) return points;
        List<DataPoint> out = new ArrayList<>();
        for (DataPoint p : points) {
            long s = p.getStartTime(TimeUnit.MILLISECONDS);
            boolean in = false;
            for (long[] r : ranges) in |= s >= r[0] && s <= r[1];
            if (in == inside) out.add(p);
        }
        return out;
    }
}
