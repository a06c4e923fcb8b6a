// Stand-in for the account part of the app's backend (the real servers can't be had here): the one
// token store of the whole backend (every login of every part issues its tokens here, and every part
// asks it who a token belongs to) and the user record behind each token, the caller's record and its updates (the app's
// member_info; a profile path chosen for Dart's calls, which name none in the code), a session cookie
// set with the record, an upload target for presigned-URL PUTs, and the message centre's push
// registrations. A token it never issued (or revoked) is answered with code 401, as the real service
// does for an expired login. Every answer is computed from the state and from what was sent.
package standin.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountBackend {
    public static final String PROFILE = "/api/wlapp-user/user/profile";
    public static final String UPLOAD = "/s3-upload";
    public static final String SESSION_COOKIE = "wl_session";

    /** Tokens issued by any login of the backend, and the userId each was issued to. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** User records by userId. */
    public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    /** Files PUT to the upload target, by their key: {contentType, body}. */
    public final Map<String, Map<String, Object>> uploads = new ConcurrentHashMap<>();
    /** Push registrations in order: {token, key, os} as the message centre got them. */
    public final List<Map<String, Object>> pushRegistrations = Collections.synchronizedList(new ArrayList<>());

    public AccountBackend(BackendStandIn server) {
        server.on("GET", "/api/wlapp-user/auth/member_info", this::memberInfo);
        server.on("GET", PROFILE, r -> record(r, userOf(r)));
        BackendStandIn.Handler update = r -> {
            Map<String, Object> user = userOf(r);
            synchronized (user) {
                user.putAll(r.json());
            }
            return record(r, user);
        };
        server.on("POST", PROFILE, update);
        server.on("PUT", PROFILE, update);
        server.on("PUT", UPLOAD, r -> {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("contentType", r.header("Content-Type"));
            file.put("body", r.body);
            uploads.put(r.query.get("key"), file);
            return new BackendStandIn.Raw("");
        });
        server.on("POST", "/api/message-centre/app/public/register", r -> {
            Map<String, Object> registration = r.json();
            if (registration.get("token") == null || registration.get("os") == null) {
                throw new BackendStandIn.ApiError(400, "token and os are required");
            }
            pushRegistrations.add(registration);
            return null;
        });
    }

    /** Issues a token for this user (a login's part), bringing the user's record up to date; returns the token. */
    public String issue(Map<String, Object> user) {
        String userId = String.valueOf(user.get("userId"));
        Map<String, Object> record = users.computeIfAbsent(userId, k -> new LinkedHashMap<>());
        synchronized (record) {
            record.putAll(user);
        }
        String token = "t-" + UUID.randomUUID();
        tokens.put(token, userId);
        return token;
    }

    /** Forgets a token, as when a login expires on the server or the user logs out. */
    public void revoke(String token) {
        tokens.remove(token);
    }

    /** The record of the user a token was issued to, or null for a token this server did not issue (or revoked). */
    public Map<String, Object> user(String token) {
        String userId = token == null ? null : tokens.get(token);
        return userId == null ? null : users.get(userId);
    }

    /** The logged-in user's own member record; another member's id is refused. */
    public Object memberInfo(BackendStandIn.Request r) {
        Map<String, Object> user = userOf(r);
        if (!String.valueOf(user.get("memberId")).equals(r.query.get("memberId"))) {
            throw new BackendStandIn.ApiError(403, "not a member of this account");
        }
        return record(r, user);
    }

    /** The user of the request's wlapp-token; 401 for a token this server did not issue. */
    public Map<String, Object> userOf(BackendStandIn.Request r) {
        Map<String, Object> user = user(r.header("wlapp-token"));
        if (user == null) {
            throw new BackendStandIn.ApiError(401, "login expired");
        }
        return user;
    }

    /** The session cookie the record answers set for the token it was asked with. */
    public static String session(String token) {
        return BackendStandIn.md5(SESSION_COOKIE + token);
    }

    private static Map<String, Object> record(BackendStandIn.Request r, Map<String, Object> user) {
        r.replyHeaders.put("Set-Cookie", SESSION_COOKIE + "=" + session(r.header("wlapp-token")) + "; Path=/");
        synchronized (user) {
            return new LinkedHashMap<>(user);
        }
    }
}
