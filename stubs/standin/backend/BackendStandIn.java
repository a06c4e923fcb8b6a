// Stand-in for the app's backend (the real servers can't be had here). One small HTTP server on
// 127.0.0.1 and a free port, with real state, answering the app's {code, msg, data} envelope
// (code 0 = success, 401 = logged out) at the paths the app calls. Every answer is computed from what
// was sent and from the state; nothing is a fixed reply. Started by the start command and the tests;
// the app reaches it only through its own setting (EvydEnvironment.getAllServiceAddress()).
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendStandIn {

    /** One request as the server read it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;
        /** The body as it came (multipart uploads carry binary parts). */
        public final byte[] bytes;
        /** Headers a handler adds to its answer (a Set-Cookie, say). */
        public final Map<String, String> replyHeaders = new LinkedHashMap<>();

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] bytes) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object (empty when there is none or it is not JSON). */
        public Map<String, Object> json() {
            try {
                Map<String, Object> map = GSON.fromJson(body, new TypeToken<Map<String, Object>>() { }.getType());
                return map == null ? new HashMap<>() : map;
            } catch (RuntimeException e) {
                return new HashMap<>();
            }
        }

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }
    }

    /** A refusal the app shows: answered as {code, msg, data:null}. */
    public static class ApiError extends RuntimeException {
        public final int code;

        public ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** An answer sent as it is, without the envelope (the config service answers so). */
    public static class Raw {
        public final Object body;

        public Raw(Object body) {
            this.body = body;
        }
    }

    public interface Handler {
        Object handle(Request request);
    }

    private static final Gson GSON = new Gson();

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    public final AccountBackend account = new AccountBackend(this);
    /** Config values by key (global config, config params, server strings). */
    public final Map<String, Object> configs = new ConcurrentHashMap<>();
    /** Event-log entries uploaded by the app. */
    public final List<Object> eventLogs = Collections.synchronizedList(new ArrayList<>());
    /** Countries served to the country picker. */
    public final List<Map<String, Object>> countries = Collections.synchronizedList(new ArrayList<>());
    public final ConfigBackend config = new ConfigBackend(this);
    public final IdentityBackend identity = new IdentityBackend(this);
    public final VideoBackend video = new VideoBackend(this);
    public final MediaBackend media = new MediaBackend(this);
    public final LoginBackend login = new LoginBackend(this);
    public final PasswordBackend password = new PasswordBackend(this);
    public final HealthBackend health = new HealthBackend(this);
    public final SportBackend sport = new SportBackend(this);
    public final WebBackend web = new WebBackend(this);

    private HttpServer server;

    public BackendStandIn() {
        addCountry("Brunei Darussalam", "BN", "673");
        addCountry("Malaysia", "MY", "60");
        addCountry("Singapore", "SG", "65");
        on("GET", "/api/app-config/config", r -> {
            String key = r.query.get("key");
            Map<String, Object> answer = new LinkedHashMap<>();
            Object value = key == null ? null : configs.get(key);
            if (value != null) {
                answer.put(key, value);
                answer.put("md5", md5(GSON.toJson(value)));
            }
            return new Raw(answer);
        });
        on("GET", "/api/wlapp-user/public/country_list", r -> {
            Map<String, Object> data = new LinkedHashMap<>();
            synchronized (countries) {
                data.put("countryList", new ArrayList<>(countries));
            }
            return data;
        });
        on("POST", "/api/eventlog/multi_action", r -> {
            Object entries = GSON.fromJson(r.body, Object.class);
            if (entries instanceof Map && ((Map<?, ?>) entries).get("data") instanceof List) { // the app sends {"data": [record...]}
                entries = ((Map<?, ?>) entries).get("data");
            }
            if (entries instanceof List) {
                eventLogs.addAll((List<?>) entries);
            } else if (entries != null) {
                eventLogs.add(entries);
            }
            return eventLogs.size();
        });
    }

    public void addCountry(String displayName, String code, String regionCode) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("displayName", displayName);
        c.put("shortName", code);
        c.put("code", code);
        c.put("regionCode", regionCode);
        countries.add(c);
    }

    /** Adds or replaces the handler of METHOD PATH. */
    public BackendStandIn on(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
        return this;
    }

    /** The handler of METHOD PATH so far (null if none), for a part that answers only some of its calls. */
    public Handler handler(String method, String path) {
        return routes.get(method + " " + path);
    }

    /** Starts on 127.0.0.1 and a free port; returns the base URL (no trailing slash). */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Every request received so far, oldest first. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
        Request request = new Request(exchange.getRequestMethod(), path, query, headers, read(exchange.getRequestBody()));
        received.add(request);
        Map<String, Object> envelope = new LinkedHashMap<>();
        int status = 200;
        Handler handler = routes.get(request.method + " " + path);
        if (handler == null) {
            status = 404;
            envelope.put("code", 404);
            envelope.put("msg", "no such path: " + request.method + " " + path);
            envelope.put("data", null);
        } else {
            try {
                Object data = handler.handle(request);
                request.replyHeaders.forEach(exchange.getResponseHeaders()::add);
                if (data instanceof Raw) {
                    respond(exchange, 200, ((Raw) data).body);
                    return;
                }
                envelope.put("code", 0);
                envelope.put("msg", "success");
                envelope.put("data", data);
            } catch (ApiError e) {
                envelope.put("code", e.code);
                envelope.put("msg", e.getMessage());
                envelope.put("data", null);
            }
        }
        respond(exchange, status, envelope);
    }

    private static void respond(HttpExchange exchange, int status, Object body) throws IOException {
        boolean text = body instanceof String; // a page is sent as it is
        byte[] bytes = (text ? (String) body : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", text ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
