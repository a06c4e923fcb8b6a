// Stand-in for the health-data part of the app's backend: the global data collector
// (/api/data-collector/app/global/data/upload-status, upload, health/upload, upload/supplement) and the
// routines data collector (/api/routines-dc/adapter/data/upload-status, upload). It stores what
// arrives; upload-status answers from that state: lastDataTs is the end of the newest uploaded window
// (or the start a test gives), the weight/sleep controls carry the newest time uploaded for each kind,
// and a supplement job a test queues is handed out once, then the next one after its upload.
package standin.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HealthBackend {

    /** The global collector's lastDataTs: where the app's next upload starts. */
    public volatile long lastDataTs;
    public volatile long lastUploadTs;
    /** Each global upload's body (GlobalHealthBean) as JSON maps. */
    public final List<Map<String, Object>> uploads = Collections.synchronizedList(new ArrayList<>());
    /** Each weight/sleep item received on health/upload. */
    public final List<Map<String, Object>> healthItems = Collections.synchronizedList(new ArrayList<>());
    /** Each supplement upload's body. */
    public final List<Map<String, Object>> supplements = Collections.synchronizedList(new ArrayList<>());
    /** Weight/sleep controls by name: {name, lastUtcTime, fetchCycleSeconds}. */
    public final Map<String, Map<String, Object>> healthDataCtrl = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Supplement jobs waiting to be handed out. */
    public final ConcurrentLinkedQueue<Map<String, Object>> supplementJobs = new ConcurrentLinkedQueue<>();

    /** The routines collector's state. */
    public volatile boolean routinesSyncEnabled = true;
    public volatile long routinesLastDataTs;
    public final List<Map<String, Object>> routinesUploads = Collections.synchronizedList(new ArrayList<>());

    public HealthBackend(BackendStandIn server) {
        server.on("GET", "/api/data-collector/app/global/data/upload-status", r -> status(supplementJobs.poll()));
        server.on("POST", "/api/data-collector/app/global/data/upload", r -> {
            Map<String, Object> body = r.json();
            uploads.add(body);
            lastDataTs = Math.max(lastDataTs, newestEnd(body.get("list")));
            lastUploadTs = System.currentTimeMillis();
            return status(null);
        });
        server.on("POST", "/api/data-collector/app/global/data/health/upload", r -> {
            Object items = new com.google.gson.Gson().fromJson(r.body, Object.class);
            if (!(items instanceof List)) {
                throw new BackendStandIn.ApiError(400, "a list of health items is expected");
            }
            for (Object o : (List<?>) items) {
                @SuppressWarnings("unchecked") Map<String, Object> item = (Map<String, Object>) o;
                healthItems.add(item);
                Map<String, Object> ctrl = healthDataCtrl.get(String.valueOf(item.get("name")));
                String end = String.valueOf(item.get("endTime"));
                if (ctrl != null && end.compareTo(String.valueOf(ctrl.get("lastUtcTime"))) > 0) {
                    ctrl.put("lastUtcTime", end);
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("healthDataCtrl", ctrls());
            return answer;
        });
        server.on("POST", "/api/data-collector/app/global/data/upload/supplement", r -> {
            Map<String, Object> body = r.json();
            supplements.add(body);
            return status(supplementJobs.poll());
        });
        server.on("GET", "/api/routines-dc/adapter/data/upload-status", r -> routinesStatus());
        server.on("POST", "/api/routines-dc/adapter/data/upload", r -> {
            Map<String, Object> body = r.json();
            routinesUploads.add(body);
            routinesLastDataTs = Math.max(routinesLastDataTs, newestEnd(body.get("list")));
            return routinesStatus();
        });
    }

    /** Asks the app for weight or sleep newer than lastUtcTime ("yyyy-MM-dd'T'HH:mm:ssZ"). */
    public void control(String name, String lastUtcTime, int fetchCycleSeconds) {
        Map<String, Object> ctrl = new LinkedHashMap<>();
        ctrl.put("name", name);
        ctrl.put("lastUtcTime", lastUtcTime);
        ctrl.put("fetchCycleSeconds", fetchCycleSeconds);
        healthDataCtrl.put(name, ctrl);
    }

    /** Queues a supplement job: the data of dataType for the days startDate..endDate ("yyyy-MM-dd"). */
    public void supplementJob(String jobId, String startDate, String endDate, String dataType) {
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("jobId", jobId);
        job.put("startDate", startDate);
        job.put("endDate", endDate);
        job.put("dataType", dataType);
        supplementJobs.add(job);
    }

    private List<Map<String, Object>> ctrls() {
        synchronized (healthDataCtrl) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> c : healthDataCtrl.values()) {
                list.add(new LinkedHashMap<>(c));
            }
            return list;
        }
    }

    private Map<String, Object> status(Map<String, Object> job) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("lastUploadTs", lastUploadTs);
        s.put("lastDataTs", lastDataTs);
        s.put("lastActivityTs", lastDataTs);
        s.put("healthDataCtrl", ctrls());
        s.put("uploadSuccessFlag", true);
        s.put("supplementUploadCtrl", job);
        return s;
    }

    private Map<String, Object> routinesStatus() {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("syncEnabled", routinesSyncEnabled);
        s.put("lastUploadTs", lastUploadTs);
        s.put("lastDataTs", routinesLastDataTs);
        s.put("lastSleepTs", routinesLastDataTs);
        s.put("lastActivityTs", routinesLastDataTs);
        return s;
    }

    private static long newestEnd(Object list) {
        long newest = 0;
        if (list instanceof List) {
            for (Object o : (List<?>) list) {
                Object end = o instanceof Map ? ((Map<?, ?>) o).get("endTs") : null;
                if (end instanceof Number) {
                    newest = Math.max(newest, ((Number) end).longValue());
                }
            }
        }
        return newest;
    }
}
