// Stand-in for the sport-tracking part of the app's backend: the BNOTM activity calls
// (/api/bnotm/app/activity/...) and the routines exercise calls (/api/routines/app/exercise/...,
// get-merchant). It keeps real track state: each activity or record has a status that pause, resume
// and end move, and track reports add their distance, active time and points to it. Pause, resume and
// end carry no id, so they act on the activity (record) last read through detail (get-current). An end
// without confirmation is refused while the active time is under the activity's minimum (BNOTM 12002,
// routines 20000006), with a message computed from that minimum.
package standin.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SportBackend {

    /** One tracked activity (BNOTM) or exercise record (routines), as the server keeps it. */
    public static class Track {
        public final String id;
        public final String name;
        public final long minActiveTime;
        public volatile String status = "ongoing";
        public volatile long activeTime;
        public volatile double distance;
        public volatile long latestDeviceUploadTs;
        public volatile String snapshot;
        public volatile String merchantCode;
        public final long startTime = System.currentTimeMillis();
        public final List<List<Double>> points = Collections.synchronizedList(new ArrayList<>());
        /** Every track report received for this track, as JSON maps. */
        public final List<Map<String, Object>> reports = Collections.synchronizedList(new ArrayList<>());
        /** Every status call (pause, resume, end) received, with its body. */
        public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        Track(String id, String name, long minActiveTime) {
            this.id = id;
            this.name = name;
            this.minActiveTime = minActiveTime;
        }
    }

    public final Map<String, Track> activities = new ConcurrentHashMap<>();
    public final Map<String, Track> records = new ConcurrentHashMap<>();
    public final Map<String, Map<String, Object>> merchants = new ConcurrentHashMap<>();
    private volatile Track currentActivity;
    private volatile Track currentRecord;

    public SportBackend(BackendStandIn server) {
        server.on("GET", "/api/bnotm/app/activity/detail", r -> {
            Track t = find(activities, r.query.get("id"));
            currentActivity = t;
            return activityDetail(t);
        });
        server.on("POST", "/api/bnotm/app/activity/track-report", r -> report(current(currentActivity), r.json(), false));
        server.on("POST", "/api/bnotm/app/activity/pause", r -> status(change(currentActivity, "pause", r), false));
        server.on("POST", "/api/bnotm/app/activity/resume", r -> status(change(currentActivity, "resume", r), false));
        server.on("POST", "/api/bnotm/app/activity/end", r -> {
            Track t = current(currentActivity);
            end(t, Boolean.TRUE.equals(r.json().get("confirm")), 12002, r);
            return status(t, false);
        });
        server.on("POST", "/api/bnotm/app/activity/upload-route-screenshot", r -> screenshot(current(currentActivity), r));

        server.on("GET", "/api/routines/app/exercise/get-current", r -> {
            Track t = r.query.get("recordId") == null ? current(currentRecord) : find(records, r.query.get("recordId"));
            currentRecord = t;
            return recordDetail(t);
        });
        server.on("GET", "/api/campaign/challenge/app/challenge/v2/get-merchant", r -> {
            Map<String, Object> m = merchants.get(String.valueOf(r.query.get("merchantCode")));
            if (m == null) {
                throw new BackendStandIn.ApiError(404, "no such merchant");
            }
            return m;
        });
        server.on("POST", "/api/routines/app/exercise/upload-track-report", r -> report(current(currentRecord), r.json(), true));
        server.on("POST", "/api/routines/app/exercise/pause", r -> status(change(currentRecord, "pause", r), true));
        server.on("POST", "/api/routines/app/exercise/resume", r -> status(change(currentRecord, "resume", r), true));
        server.on("POST", "/api/routines/app/exercise/end", r -> {
            Track t = current(currentRecord);
            end(t, Boolean.TRUE.equals(r.json().get("doubleConfirm")), 20000006, r);
            return status(t, true);
        });
        server.on("POST", "/api/routines/app/exercise/upload-route-screenshot", r -> screenshot(current(currentRecord), r));
    }

    /** Starts a BNOTM activity that must last minActiveTime seconds before an unconfirmed end. */
    public Track startActivity(String id, String name, long minActiveTime) {
        Track t = new Track(id, name, minActiveTime);
        activities.put(id, t);
        return t;
    }

    /** Starts a routines exercise record that must last minActiveTime seconds before an unconfirmed end. */
    public Track startRecord(String id, String name, long minActiveTime) {
        Track t = new Track(id, name, minActiveTime);
        records.put(id, t);
        return t;
    }

    private static Track find(Map<String, Track> tracks, String id) {
        Track t = id == null ? null : tracks.get(id);
        if (t == null) {
            throw new BackendStandIn.ApiError(404, "no such activity: " + id);
        }
        return t;
    }

    private static Track current(Track t) {
        if (t == null) {
            throw new BackendStandIn.ApiError(12003, "no activity in progress");
        }
        return t;
    }

    private static Track change(Track current, String call, BackendStandIn.Request r) {
        Track t = current(current);
        t.calls.add(call + " " + r.body);
        if (call.equals("pause") && t.status.equals("ongoing")) {
            t.status = "pause";
        } else if (call.equals("resume") && t.status.equals("pause")) {
            t.status = "ongoing";
        }
        return t;
    }

    private static void end(Track t, boolean confirmed, int tooShortCode, BackendStandIn.Request r) {
        t.calls.add("end " + r.body);
        if (!t.status.equals("ongoing") && !t.status.equals("pause")) {
            return;
        }
        if (!confirmed && t.activeTime < t.minActiveTime) {
            throw new BackendStandIn.ApiError(tooShortCode, "You have been active for " + t.activeTime
                    + " s, less than " + t.minActiveTime + " s. End the activity now?");
        }
        t.status = "end";
    }

    private static Object report(Track t, Map<String, Object> body, boolean routines) {
        t.reports.add(body);
        Map<String, Object> answer = new LinkedHashMap<>();
        boolean accepted = t.status.equals("ongoing") || t.status.equals("pause");
        if (accepted) {
            t.activeTime += number(body.get("activeTime"));
            t.distance += body.get("distance") instanceof Number ? ((Number) body.get("distance")).doubleValue() : 0;
            Object locations = body.get("locationList");
            if (locations instanceof List) {
                for (Object p : (List<?>) locations) {
                    List<Double> point = new ArrayList<>();
                    for (Object v : (List<?>) p) {
                        point.add(((Number) v).doubleValue());
                    }
                    t.points.add(point);
                }
            }
            t.latestDeviceUploadTs = number(body.get("endTs"));
        }
        answer.put("status", t.status);
        answer.put("activeTime", t.activeTime);
        answer.put("distance", (long) t.distance);
        answer.put("success", accepted);
        answer.put("latestDeviceUploadTs", t.latestDeviceUploadTs);
        answer.put("latestServerUpdateTs", System.currentTimeMillis());
        if (routines) {
            answer.put("remainStatusChangedDurationTs", remaining(t));
        }
        return answer;
    }

    private static Object status(Track t, boolean routines) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", t.id);
        answer.put("status", t.status);
        answer.put("activeTime", t.activeTime);
        if (routines) {
            answer.put("remainStatusChangedDurationTs", remaining(t));
            answer.put("latestDeviceUploadTs", t.latestDeviceUploadTs);
        }
        return answer;
    }

    private static Object screenshot(Track t, BackendStandIn.Request r) {
        if (!r.body.contains("filename=\"image.jpg\"")) {
            throw new BackendStandIn.ApiError(400, "no image part");
        }
        t.snapshot = "/route/" + t.id + ".jpg";
        return t.snapshot;
    }

    /** A track may run for a day; the time left until the server stops it, in ms. */
    private static long remaining(Track t) {
        return 24 * 3600_000L - t.activeTime * 1000L;
    }

    private static long number(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0L;
    }

    private static List<List<List<Double>>> route(Track t) {
        List<List<List<Double>>> route = new ArrayList<>();
        synchronized (t.points) {
            List<List<Double>> segment = new ArrayList<>();
            for (List<Double> p : t.points) {
                segment.add(new ArrayList<>(p.subList(0, 2)));
            }
            route.add(segment);
        }
        return route;
    }

    private static Map<String, Object> field(String key, String name, String value, int sort) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put(key, name);
        f.put("value", value);
        f.put("sort", sort);
        return f;
    }

    private static Map<String, Object> activityDetail(Track t) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", t.id);
        d.put("activityId", t.id);
        d.put("name", t.name);
        d.put("movementStatus", true);
        d.put("status", t.status);
        d.put("startTime", String.valueOf(t.startTime));
        d.put("activeTime", t.activeTime);
        d.put("distance", t.distance);
        d.put("latestDeviceUploadTs", t.latestDeviceUploadTs > 0 ? t.latestDeviceUploadTs : t.startTime);
        d.put("routePoints", route(t));
        d.put("routeSnapshotLink", t.snapshot);
        List<Object> fields = new ArrayList<>();
        fields.add(field("name", "distance", "distance", 1));
        fields.add(field("name", "calories", "calories", 2));
        fields.add(field("name", "speed", "speed", 3));
        d.put("exerciseDisplayFields", fields);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("minActiveTime", t.minActiveTime);
        d.put("meta", meta);
        return d;
    }

    private static Map<String, Object> recordDetail(Track t) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("taskId", "task-" + t.id);
        d.put("recordId", t.id);
        d.put("taskName", t.name);
        d.put("remainStatusChangedDurationTs", remaining(t));
        d.put("movementStatus", true);
        d.put("status", t.status);
        d.put("duration", t.activeTime);
        d.put("distance", t.distance);
        d.put("latestDeviceUploadTs", t.latestDeviceUploadTs > 0 ? t.latestDeviceUploadTs : t.startTime);
        d.put("routePoints", route(t));
        List<Object> fields = new ArrayList<>();
        fields.add(field("name", "Duration", "duration", 1));
        fields.add(field("name", "Distance", "distance", 2));
        fields.add(field("name", "Calories", "calories", 3));
        fields.add(field("name", "Speed", "speed", 4));
        d.put("exerciseShowFields", fields);
        d.put("merchantCode", t.merchantCode);
        return d;
    }
}
