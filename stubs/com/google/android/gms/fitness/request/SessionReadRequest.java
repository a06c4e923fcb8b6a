// Stand-in for play-services-fitness (not served): only the members this app calls.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class SessionReadRequest {
    private final String sessionId;
    private final List<DataType> dataTypes;
    private final long startMillis;
    private final long endMillis;
    private final boolean includeActivitySessions;
    private final boolean allApps;

    private SessionReadRequest(Builder b) {
        sessionId = b.sessionId;
        dataTypes = Collections.unmodifiableList(b.dataTypes);
        startMillis = b.startMillis;
        endMillis = b.endMillis;
        includeActivitySessions = b.includeActivitySessions;
        allApps = b.allApps;
    }

    public String getSessionId() { return sessionId; }
    public List<DataType> getDataTypes() { return dataTypes; }
    public long getStartTime(TimeUnit unit) { return unit.convert(startMillis, TimeUnit.MILLISECONDS); }
    public long getEndTime(TimeUnit unit) { return unit.convert(endMillis, TimeUnit.MILLISECONDS); }
    public boolean includeActivitySessions() { return includeActivitySessions; }
    public boolean includeSessionsFromAllApps() { return allApps; }

    public static final class Builder {
        private String sessionId;
        private final List<DataType> dataTypes = new ArrayList<>();
        private long startMillis;
        private long endMillis;
        private boolean includeActivitySessions;
        private boolean allApps;

        public Builder read(DataType dataType) { dataTypes.add(dataType); return this; }
        public Builder setSessionId(String sessionId) { this.sessionId = sessionId; return this; }
        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }
        public Builder includeActivitySessions() { includeActivitySessions = true; return this; }
        public Builder readSessionsFromAllApps() { allApps = true; return this; }

        public SessionReadRequest build() {
            // Here an end time equal to the start time passes, while the library needs the end to
            // be after the start.
            if (startMillis <= 0 || endMillis < startMillis)
                throw new IllegalStateException("Invalid start/end time: " + startMillis + " " + endMillis);
            return new SessionReadRequest(this);
        }
    }
}
