// Stand-in for the Flutter embedding (no Dart VM, no rendering): runs no Dart. It routes channel
// traffic between the native handlers and the engine's DartStandIn, which plays the Dart app.
//
// Threading: every crossing (a call native -> Dart, a call Dart -> native, and each reply) is posted
// to the main looper with Handler(Looper.getMainLooper()), never run inline. The real engine answers
// channel traffic asynchronously on the platform thread too, and the app code relies on that order
// (e.g. App.onCreate creates the engine, then registers the native events that Dart's start-up
// message needs). Under Robolectric's paused looper the test drives delivery by idling the main
// looper (ActivityController steps and shadowOf(getMainLooper()).idle() do this).
//
// Values: what crosses is copied the way the standard message codec carries it: Map -> HashMap,
// List -> ArrayList, Byte/Short/Long that fit 32 bits -> Integer, Float -> Double, BigInteger -> hex
// String, primitive arrays copied; any other type throws IllegalArgumentException at the sender, as
// encoding would. A reply is taken once; a second reply is logged and dropped.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.FlutterInjector;
import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main");
        }

        @Override
        public String toString() {
            return pathToBundle + ":" + dartEntrypointFunctionName;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new HashMap<>();
    private final DartStandIn dart = new DartStandIn(this);
    private boolean executingDart;
    private volatile boolean destroyed;

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (executingDart) {
            Log.w(TAG, "Dart is already running; ignored entrypoint " + dartEntrypoint);
            return;
        }
        executingDart = true;
        dart.start(dartEntrypoint);
    }

    public boolean isExecutingDart() {
        return executingDart;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The Dart side of this engine, for tests and drivers. */
    public DartStandIn getDartStandIn() {
        return dart;
    }

    /** Called by FlutterEngine.destroy(): nothing crosses after this. */
    public void destroy() {
        destroyed = true;
        synchronized (nativeHandlers) {
            nativeHandlers.clear();
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodCall carried = new MethodCall(call.method, carry(call.arguments));
        MethodChannel.Result answer = new CarriedReply(reply);
        post(() -> dart.onNativeCall(channel, carried, answer));
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        synchronized (nativeHandlers) {
            if (handler == null) {
                nativeHandlers.remove(channel);
            } else {
                nativeHandlers.put(channel, handler);
            }
        }
    }

    /** A call made by the Dart side; an unhandled channel answers notImplemented. */
    void sendToNative(String channel, String method, Object arguments, MethodChannel.Result callback) {
        MethodCall call = new MethodCall(method, carry(arguments));
        MethodChannel.Result reply = new CarriedReply(callback);
        post(() -> {
            MethodChannel.MethodCallHandler handler;
            synchronized (nativeHandlers) {
                handler = nativeHandlers.get(channel);
            }
            if (handler == null) {
                reply.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(call, reply);
            } catch (RuntimeException e) {
                Log.e(TAG, "native handler of " + channel + " failed on " + call, e);
                reply.error("error", e.getMessage(), null);
            }
        });
    }

    private void post(Runnable task) {
        if (destroyed) {
            Log.w(TAG, "engine destroyed; message dropped");
            return;
        }
        mainHandler.post(() -> {
            if (!destroyed) {
                task.run();
            }
        });
    }

    /** Forwards one reply, copied like the codec copies it, to target on the main looper. */
    private final class CarriedReply implements MethodChannel.Result {
        private final MethodChannel.Result target;
        private boolean replied;

        CarriedReply(MethodChannel.Result target) {
            this.target = target;
        }

        @Override
        public void success(Object result) {
            if (first()) {
                Object value = carry(result);
                deliver(() -> target.success(value));
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (first()) {
                Object details = carry(errorDetails);
                deliver(() -> target.error(errorCode, errorMessage, details));
            }
        }

        @Override
        public void notImplemented() {
            if (first()) {
                deliver(() -> target.notImplemented());
            }
        }

        private synchronized boolean first() {
            if (replied) {
                Log.w(TAG, "a reply was already submitted; this one is dropped");
                return false;
            }
            replied = true;
            return true;
        }

        private void deliver(Runnable task) {
            if (target != null) {
                post(task);
            }
        }
    }

    static Object carry(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String
                || value instanceof Integer || value instanceof Double) {
            return value;
        }
        if (value instanceof Long) {
            long l = (Long) value;
            return l == (int) l ? Integer.valueOf((int) l) : value;
        }
        if (value instanceof Byte || value instanceof Short) {
            return ((Number) value).intValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof BigInteger) {
            return ((BigInteger) value).toString(16);
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        if (value instanceof int[]) {
            return ((int[]) value).clone();
        }
        if (value instanceof long[]) {
            return ((long[]) value).clone();
        }
        if (value instanceof float[]) {
            return ((float[]) value).clone();
        }
        if (value instanceof double[]) {
            return ((double[]) value).clone();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(carry(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(carry(entry.getKey()), carry(entry.getValue()));
            }
            return map;
        }
        throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
}
