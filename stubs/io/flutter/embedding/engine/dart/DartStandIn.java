// Stand-in for the Flutter embedding (no Dart VM, no rendering): plays the Dart app of one engine on
// its channels, so native code and tests see real two-way MethodChannel traffic. Everything it gets
// and sends goes through its DartExecutor, so it arrives on the main looper (see DartExecutor).
//
// On start (executeDartEntrypoint) it sends "scheme" native_event {name: "schemeInitFinished",
// params: {}}, the start-up handshake the splash waits for.
// Native -> Dart, it answers:
//   "scheme" process(uri String): for the routes only Dart serves (host/path ui/home, page/login,
//     page/resetpwd, page/qrcode, page/im, under the protocol native told it with setprotocol, or any
//     scheme before that) success {code: 0, data} with data {status: true} for page/resetpwd and null
//     otherwise, then calls "route_plugin" openFlutterContainer {routeName: host/path, uniqueId: new
//     UUID, arguments: the query parameters as a map, flag: 0, orientation: 0}; any other uri gets
//     success {code: -1}, which makes the native dispatcher run.
//   "scheme" flutter_event {name, params}: success(null); for forceUpdateCheck success {result: b},
//     b being whether this Dart side has asked native to showForcedUpdatePage.
//   "scheme" setprotocol(String): remembers the protocol; success(null).
//   "route_plugin" openFlutterRoute {routeName, uniqueId, arguments, flag}: records the page as open;
//     success(true). popRoute (PageResult JSON string): records the page as closed; success(null).
//     appState, sendActivityState: success(null).
//   "flutter/navigation" setInitialRoute, popRoute (back press: Dart has nothing to pop, so it calls
//     "flutter/platform" SystemNavigator.pop); "flutter/lifecycle" states: success(null).
//   Anything else: notImplemented. answer(channel, method, handler) replaces any of these for a test.
// Every native -> Dart call is recorded in received(). call(...) makes any Dart -> native call.
package io.flutter.embedding.engine.dart;

import android.net.Uri;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class DartStandIn {
    /** One call native made to the Dart side. */
    public static final class Call {
        public final String channel;
        public final String method;
        public final Object arguments;

        Call(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    private static final Set<String> DART_ROUTES = new HashSet<>(Arrays.asList(
            "ui/home", "page/login", "page/resetpwd", "page/qrcode", "page/im"));

    private final DartExecutor executor;
    private final List<Call> received = new ArrayList<>();
    private final Map<String, MethodChannel.MethodCallHandler> answers = new HashMap<>();
    private final Map<String, String> openRoutes = new LinkedHashMap<>();
    private DartExecutor.DartEntrypoint entrypoint;
    private String initialRoute;
    private String protocol;
    private String lifecycleState;
    private boolean forcedUpdateShown;

    DartStandIn(DartExecutor executor) {
        this.executor = executor;
    }

    void start(DartExecutor.DartEntrypoint entrypoint) {
        this.entrypoint = entrypoint;
        nativeEvent("schemeInitFinished", new HashMap<>(), null);
    }

    // ---- Dart -> native, for the start-up handshake, tests and drivers ----

    /** Calls method on channel as Dart would; callback (may be null) gets native's reply. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result callback) {
        executor.sendToNative(channel, method, arguments, callback);
    }

    /** "scheme" native_event {name, params}. */
    public void nativeEvent(String name, Map<String, ?> params, MethodChannel.Result callback) {
        if ("showForcedUpdatePage".equals(name)) {
            forcedUpdateShown = true;
        }
        Map<String, Object> event = new HashMap<>();
        event.put("name", name);
        event.put("params", params);
        call("scheme", "native_event", event, callback);
    }

    /** "scheme" process {origin, uniqueId}: asks native to route origin. */
    public void process(String origin, String uniqueId, MethodChannel.Result callback) {
        Map<String, Object> request = new HashMap<>();
        request.put("origin", origin);
        request.put("uniqueId", uniqueId);
        call("scheme", "process", request, callback);
    }

    /** Makes handler answer native's calls of method on channel instead of the behaviour above. */
    public void answer(String channel, String method, MethodChannel.MethodCallHandler handler) {
        answers.put(channel + " " + method, handler);
    }

    // ---- what the Dart side has seen ----

    public synchronized List<Call> received() {
        return new ArrayList<>(received);
    }

    /** The Flutter pages native has pushed and not popped: uniqueId -> routeName. */
    public Map<String, String> openRoutes() {
        return new LinkedHashMap<>(openRoutes);
    }

    public DartExecutor.DartEntrypoint entrypoint() {
        return entrypoint;
    }

    public String initialRoute() {
        return initialRoute;
    }

    public String protocol() {
        return protocol;
    }

    public String lifecycleState() {
        return lifecycleState;
    }

    // ---- native -> Dart ----

    void onNativeCall(String channel, MethodCall call, MethodChannel.Result reply) {
        synchronized (this) {
            received.add(new Call(channel, call.method, call.arguments));
        }
        MethodChannel.MethodCallHandler answer = answers.get(channel + " " + call.method);
        if (answer != null) {
            answer.onMethodCall(call, reply);
            return;
        }
        switch (channel) {
            case "scheme":
                onScheme(call, reply);
                break;
            case "route_plugin":
                onRoutePlugin(call, reply);
                break;
            case "flutter/navigation":
                if ("setInitialRoute".equals(call.method)) {
                    initialRoute = (String) call.arguments;
                } else if ("popRoute".equals(call.method)) {
                    call("flutter/platform", "SystemNavigator.pop", null, null);
                }
                reply.success(null);
                break;
            case "flutter/lifecycle":
                lifecycleState = call.method;
                reply.success(null);
                break;
            default:
                reply.notImplemented();
        }
    }

    private void onScheme(MethodCall call, MethodChannel.Result reply) {
        switch (call.method) {
            case "process": {
                Uri uri = call.arguments instanceof String ? Uri.parse((String) call.arguments) : null;
                String route = dartRoute(uri);
                Map<String, Object> answer = new HashMap<>();
                if (route == null) {
                    answer.put("code", -1);
                    reply.success(answer);
                    return;
                }
                Map<String, Object> data = null;
                if ("page/resetpwd".equals(route)) {
                    data = new HashMap<>();
                    data.put("status", true);
                }
                answer.put("code", 0);
                answer.put("data", data);
                reply.success(answer);
                openFlutterContainer(route, uri);
                return;
            }
            case "flutter_event": {
                Object name = call.argument("name");
                if ("forceUpdateCheck".equals(name)) {
                    Map<String, Object> answer = new HashMap<>();
                    answer.put("result", forcedUpdateShown);
                    reply.success(answer);
                } else {
                    reply.success(null);
                }
                return;
            }
            case "setprotocol":
                protocol = (String) call.arguments;
                reply.success(null);
                return;
            default:
                reply.notImplemented();
        }
    }

    private void onRoutePlugin(MethodCall call, MethodChannel.Result reply) {
        switch (call.method) {
            case "openFlutterRoute":
                openRoutes.put(call.argument("uniqueId"), call.argument("routeName"));
                reply.success(true);
                return;
            case "popRoute":
                try {
                    openRoutes.remove(new JSONObject(String.valueOf(call.arguments)).optString("uniqueId"));
                } catch (JSONException e) {
                    reply.error("json", e.getMessage(), null);
                    return;
                }
                reply.success(null);
                return;
            case "appState":
            case "sendActivityState":
                reply.success(null);
                return;
            default:
                reply.notImplemented();
        }
    }

    /** host/path of a uri that only Dart serves, or null. */
    private String dartRoute(Uri uri) {
        if (uri == null || !uri.isHierarchical() || uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        if (protocol != null && !protocol.equals(uri.getScheme())) {
            return null;
        }
        String route = uri.getHost() + (uri.getPath() == null ? "" : uri.getPath());
        while (route.endsWith("/")) {
            route = route.substring(0, route.length() - 1);
        }
        return DART_ROUTES.contains(route) ? route : null;
    }

    private void openFlutterContainer(String route, Uri uri) {
        Map<String, Object> query = new HashMap<>();
        for (String key : uri.getQueryParameterNames()) {
            query.put(key, uri.getQueryParameter(key));
        }
        Map<String, Object> page = new HashMap<>();
        page.put("routeName", route);
        page.put("uniqueId", UUID.randomUUID().toString());
        page.put("arguments", query);
        page.put("flag", 0);
        page.put("orientation", 0);
        call("route_plugin", "openFlutterContainer", page, null);
    }
}
