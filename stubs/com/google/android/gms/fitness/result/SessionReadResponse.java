// Stand-in for play-services-fitness (not served): only the members this app calls.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SessionReadResponse {
    private final List<Session> sessions;
    private final Map<Session, List<DataSet>> dataSets;

    /** Stand-in only: responses are made by the sessions client. */
    public SessionReadResponse(List<Session> sessions, Map<Session, List<DataSet>> dataSets) {
        this.sessions = Collections.unmodifiableList(sessions);
        this.dataSets = dataSets;
    }

    /**
     * This always reports success here, while the library reports the actual status of the read.
     */
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    public List<DataSet> getDataSet(Session session) {
        if (!dataSets.containsKey(session)) throw new IllegalArgumentException("Attempting to read data for session which was not returned");
        return Collections.unmodifiableList(dataSets.get(session));
    }

    public List<DataSet> getDataSet(Session session, DataType dataType) {
        List<DataSet> out = new ArrayList<>();
        for (DataSet s : getDataSet(session)) {
            if (s.getDataType() == dataType) out.add(s);
        }
        return out;
    }
}
