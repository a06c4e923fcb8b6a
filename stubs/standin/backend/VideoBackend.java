// Stand-in for the video-call services of the app's backend (the real servers can't be had here): the
// 1:1 HCP consultation calls (hm-vc: status, connect, stop, get-account) and the multi-party rooms of
// the appointment service (video-room: room-status, get-account, call join/leave, hangup, room-member).
// Calls and rooms are real state; a test rings a call or opens a room as the HCP's side would, and
// every answer is computed from that state and from what the app sent. The caller is known by its
// wlapp-token header, as the real service knows it.
package standin.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps 1:1 calls and multi-party rooms in two concurrent maps keyed "roomId/recordId" and
 * "orderId/roomId"; a test creates them through ring and openRoom, and each route registered in
 * the constructor then reads or changes that shared state under the object's lock. A missing call
 * or room, an ended call, or a call already answered by another user id makes a route throw
 * ApiError. The caller's user id is derived from the wlapp-token header, so the same token always
 * maps to the same member or answerer.
 */
public class VideoBackend {
    /** The hm-vc code of a connect to a call that has ended. */
    public static final int CALL_ENDED = 10602;
    /** The hm-vc code of a connect to a call someone else has taken. */
    public static final int CALL_TAKEN = 10610;
    /** The TRTC application the accounts are issued for. */
    public static final int SDK_APP_ID = 1400000001;

    /** One 1:1 consultation call, rung by an HCP. */
    public static class Call {
        public final String roomId;
        public final long recordId;
        public final String hcUserId;
        public final long requestTime = System.currentTimeMillis();
        public volatile boolean connecting;
        public volatile boolean ended;
        public volatile String endReason;
        /** Who answered (the user id of the account), null until then. */
        public volatile String answeredBy;

        Call(String roomId, long recordId, String hcUserId) {
            this.roomId = roomId;
            this.recordId = recordId;
            this.hcUserId = hcUserId;
        }
    }

    /** One multi-party room of an appointment. */
    public static class Room {
        public final String orderId;
        public final int roomId;
        public final String startTime = now();
        public volatile String connectTime;
        public volatile String endTime;
        public volatile String endReason;
        /** Members in joining order; a member who left stays with isLeave 1. */
        public final List<Map<String, Object>> members = new ArrayList<>();

        Room(String orderId, int roomId) {
            this.orderId = orderId;
            this.roomId = roomId;
        }

        public synchronized boolean isEnded() {
            return endTime != null;
        }

        /** A member joins (or rejoins) the room. */
        public synchronized void join(String userId, String userName, String identity) {
            Map<String, Object> m = member(userId);
            if (m == null) {
                m = new LinkedHashMap<>();
                m.put("userId", userId);
                members.add(m);
            }
            m.put("userName", userName);
            m.put("identity", identity);
            m.put("joinTime", now());
            m.put("leaveTime", null);
            m.put("isLeave", 0);
            m.put("leaveReason", "");
            m.put("beatTime", now());
            m.put("isTimeout", 0);
            if (connectTime == null && active() >= 2) {
                connectTime = now();
            }
        }

        /** A member leaves; the room ends when nobody is left in it. */
        public synchronized void leave(String userId, String reason) {
            Map<String, Object> m = member(userId);
            if (m == null) {
                return;
            }
            m.put("isLeave", 1);
            m.put("leaveTime", now());
            m.put("leaveReason", reason);
            if (active() == 0 && endTime == null) {
                end(reason);
            }
        }

        public synchronized void end(String reason) {
            endTime = now();
            endReason = reason;
        }

        public synchronized Map<String, Object> member(String userId) {
            for (Map<String, Object> m : members) {
                if (userId.equals(m.get("userId"))) {
                    return m;
                }
            }
            return null;
        }

        public synchronized int active() {
            int n = 0;
            for (Map<String, Object> m : members) {
                if (Integer.valueOf(0).equals(m.get("isLeave"))) {
                    n++;
                }
            }
            return n;
        }

        synchronized List<Map<String, Object>> membersCopy() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> m : members) {
                list.add(new LinkedHashMap<>(m));
            }
            return list;
        }
    }

    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();

    public VideoBackend(BackendStandIn server) {
        server.on("GET", "/api/hm-vc/app/v1/status", r -> {
            Call call = call(r.query.get("roomId"), r.query.get("recordId"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("recordId", call.recordId);
            data.put("isConnecting", call.connecting ? 1 : 0);
            data.put("requestTime", call.requestTime);
            data.put("isTimeOut", 0);
            data.put("isEnd", call.ended ? 1 : 0);
            data.put("endReason", call.endReason);
            return data;
        });
        server.on("POST", "/api/hm-vc/app/v1/connect", r -> {
            Map<String, Object> body = r.json();
            Call call = call(str(body.get("roomId")), str(body.get("recordId")));
            String userId = userIdOf(r);
            synchronized (call) {
                if (call.ended) {
                    throw new BackendStandIn.ApiError(CALL_ENDED, "The call has ended");
                }
                if (call.connecting && !userId.equals(call.answeredBy)) {
                    throw new BackendStandIn.ApiError(CALL_TAKEN, "The call has been answered on another device");
                }
                call.connecting = true;
                call.answeredBy = userId;
            }
            return null;
        });
        server.on("POST", "/api/hm-vc/app/v1/stop", r -> {
            Map<String, Object> body = r.json();
            Call call = call(str(body.get("roomId")), str(body.get("recordId")));
            synchronized (call) {
                if (!call.ended) {
                    call.ended = true;
                    call.endReason = call.connecting ? "hangup" : "reject";
                }
            }
            return null;
        });
        server.on("GET", "/api/hm-vc/app/v1/get-account", r -> {
            Map<String, Object> data = new LinkedHashMap<>();
            long now = System.currentTimeMillis();
            data.put("sdkAppId", SDK_APP_ID);
            data.put("userId", userIdOf(r));
            data.put("userSig", BackendStandIn.md5(SDK_APP_ID + userIdOf(r)));
            data.put("initTime", now);
            data.put("expireTime", now + 86_400_000L);
            return data;
        });

        server.on("GET", "/api/ehospital/appointment/v2/video/room-status", r -> {
            Room room = room(r.query.get("orderId"), r.query.get("roomId"));
            Map<String, Object> data = new LinkedHashMap<>();
            synchronized (room) {
                data.put("roomId", room.roomId);
                data.put("orderId", room.orderId);
                data.put("isEnd", room.isEnded() ? 1 : 0);
                data.put("startTime", room.startTime);
                data.put("endTime", room.endTime);
                data.put("connectTime", room.connectTime);
                data.put("endReason", room.endReason);
                data.put("members", "all".equals(r.query.get("searchType")) ? room.membersCopy() : new ArrayList<>());
            }
            return data;
        });
        server.on("GET", "/api/ehospital/appointment/v2/video/get-account", r -> {
            if (r.query.get("_time") == null) {
                throw new BackendStandIn.ApiError(400, "_time is required");
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("expireTime", System.currentTimeMillis() + 86_400_000L);
            data.put("userId", userIdOf(r));
            data.put("userSig", BackendStandIn.md5(SDK_APP_ID + userIdOf(r)));
            data.put("sdkAppId", String.valueOf(SDK_APP_ID));
            return data;
        });
        server.on("POST", "/api/ehospital/appointment/v2/video/call", r -> {
            Map<String, Object> body = r.json();
            Room room = room(str(body.get("orderId")), str(body.get("roomId")));
            String action = str(body.get("action"));
            synchronized (room) {
                if ("join".equals(action)) {
                    if (room.isEnded()) {
                        throw new BackendStandIn.ApiError(CALL_ENDED, "The video call has ended");
                    }
                    room.join(userIdOf(r), "Patient", "patient");
                } else if ("leave".equals(action)) {
                    room.leave(userIdOf(r), "leave");
                } else {
                    throw new BackendStandIn.ApiError(400, "unknown action: " + action);
                }
            }
            return true;
        });
        server.on("POST", "/api/ehospital/appointment/v2/video/hangup", r -> {
            Map<String, Object> body = r.json();
            Room room = room(str(body.get("orderId")), str(body.get("roomId")));
            synchronized (room) {
                if (!room.isEnded()) {
                    room.end("hangup");
                }
            }
            return true;
        });
        server.on("GET", "/api/ehospital/appointment/v2/video/room-member", r -> {
            Room room = room(r.query.get("orderId"), r.query.get("roomId"));
            Map<String, Object> data = new LinkedHashMap<>();
            List<Map<String, Object>> members = room.membersCopy();
            for (Map<String, Object> m : members) {
                m.remove("beatTime");
                m.remove("isTimeout");
            }
            data.put("total", members.size());
            data.put("roomMembers", members);
            return data;
        });
    }

    /** An HCP rings the user: a new 1:1 call, ringing. */
    public Call ring(String roomId, long recordId, String hcUserId) {
        Call call = new Call(roomId, recordId, hcUserId);
        calls.put(roomId + "/" + recordId, call);
        return call;
    }

    public Call call(String roomId, long recordId) {
        return calls.get(roomId + "/" + recordId);
    }

    /** A doctor opens the room of an appointment and joins it. */
    public Room openRoom(String orderId, int roomId, String doctorId, String doctorName) {
        Room room = new Room(orderId, roomId);
        room.join(doctorId, doctorName, "doctor");
        rooms.put(orderId + "/" + roomId, room);
        return room;
    }

    public Room room(String orderId, int roomId) {
        return rooms.get(orderId + "/" + roomId);
    }

    /** The user id the service gives the caller: one per login token. */
    public static String userIdOf(BackendStandIn.Request r) {
        String token = r.header("wlapp-token");
        return "user_" + BackendStandIn.md5(token == null ? "" : token).substring(0, 8);
    }

    private Call call(String roomId, String recordId) {
        Call call = roomId == null || recordId == null ? null : calls.get(roomId + "/" + recordId);
        if (call == null) {
            throw new BackendStandIn.ApiError(CALL_ENDED, "No such call");
        }
        return call;
    }

    private Room room(String orderId, String roomId) {
        Room room = orderId == null || roomId == null ? null : rooms.get(orderId + "/" + roomId);
        if (room == null) {
            throw new BackendStandIn.ApiError(404, "No such room");
        }
        return room;
    }

    /** A JSON value as the service reads an id: numbers without a fraction, strings as they are. */
    private static String str(Object value) {
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : value.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
