// Stand-in for play-services-fitness (not served): only the members this app calls.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SessionsClient {
    private final String packageName;

    SessionsClient(Context context) {
        packageName = context.getPackageName();
    }

    public Task<Void> insertSession(SessionInsertRequest request) {
        // The session and its sets are stored without checks, and the task is already complete,
        // whereas Google Fit writes asynchronously and can fail the task.
        FitnessStore.addSession(request.getSession());
        for (DataSet set : request.getDataSets()) FitnessStore.addPoints(set.getDataPoints());
        return Tasks.forResult(null);
    }

    /** Sessions overlapping the interval, each with its points of the requested types. */
    public Task<SessionReadResponse> readSession(SessionReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        List<Session> sessions = new ArrayList<>();
        Map<Session, List<DataSet>> data = new LinkedHashMap<>();
        for (Session s : FitnessStore.sessions()) {
            long ss = s.getStartTime(TimeUnit.MILLISECONDS);
            long se = s.isOngoing() ? Long.MAX_VALUE : s.getEndTime(TimeUnit.MILLISECONDS);
            if (ss > end || se < start) continue;
            if (request.getSessionId() != null && !request.getSessionId().equals(s.getIdentifier())) continue;
            if (!request.includeSessionsFromAllApps() && s.getAppPackageName() != null && !s.getAppPackageName().equals(packageName)) continue;
            sessions.add(s);
            List<DataSet> sets = new ArrayList<>();
            for (DataType type : request.getDataTypes()) {
                List<DataPoint> points = FitnessStore.points(type, ss, se);
                sets.add(DataSet.builder(FitnessStore.derivedSource(type)).addAll(points).build());
            }
            data.put(s, sets);
        }
        return Tasks.forResult(new SessionReadResponse(sessions, data));
    }
}
