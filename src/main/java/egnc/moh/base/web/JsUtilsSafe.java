/*
 * Builds lifecycle and window-inset scripts for the page and logs each one to file. Each lifecycle
 * script first calls a same-named method on window.flutter_inappwebview, if that object and method
 * exist, and then dispatches a lower-case CustomEvent. Pages that use either the bridge object or
 * window events therefore both get notified. The "javascript:" prefix parses in JS as a statement
 * label, so these strings can also be passed to evaluateJavascript.
 */
package egnc.moh.base.web;

import com.welvolor.log.EvydLog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 安全的JS执行方式
 */
public class JsUtilsSafe {
    private static final String TAG = "JsUtilsSafe";
    public static final String STUB = "flutter_inappwebview";

    /**
     * Example: 24.0f and 48.0f give "window.status_bar_height = 24.0;" and
     * "window.navigator_bar_height = 48.0;". They then dispatch "windowinset" with
     * {"detail":{"top":24.0,"bottom":48.0}}, with keys in HashMap order. This script has no
     * "javascript:" prefix.
     */
    public static String getStatusBarHeightScript(float statusBarHeight, float navigatorBarHeight) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("top", statusBarHeight);
        detail.put("bottom", navigatorBarHeight);
        HashMap<String, Map<String, Object>> paramMap = new HashMap<>();
        paramMap.put("detail", detail);
        Gson gson = new Gson();
        String paramsJson = gson.toJson(paramMap);
        String script = String.format(
                "(function(){" +
                        "window.status_bar_height = %s;" +
                        "window.navigator_bar_height = %s;" +
                        "window.dispatchEvent(new CustomEvent(\"windowinset\",%s));" +
                        "})();",
                statusBarHeight, navigatorBarHeight, paramsJson
        );
        EvydLog.d2File(TAG, "getStatusBarHeight: " + script);
        return script;
    }

    /**
     * 返回用于拼接生命周期onresume的js字符串
     */
    public static String getResume() {

        // The result is "javascript:(function(){if(window.flutter_inappwebview &&
        // window.flutter_inappwebview.onResume)
        // {window.flutter_inappwebview.onResume()}window.dispatchEvent(new
        // CustomEvent(\"onresume\"));})();".
        String script = new JsEvent("onResume", "onResume", "onresume")
                .toString();
        EvydLog.d2File(TAG, "getResume: " + script);
        return script;
    }

    /**
     * 返回用于拼接在生命周期onpause时的js字符串
     */
    public static String getPause() {
        String script = new JsEvent("onPause", "onPause", "onpause")
                .toString();
        EvydLog.d2File(TAG, "getPause: " + script);
        return script;
    }

    /**
     * 返回用于拼接在onDestroy时的js字符串
     */
    public static String getDestroy() {
        // This follows the same pattern as resume and pause: it calls the bridge method onDestroy
        // if present, then dispatches "ondestroy".
        String script = new JsEvent("onDestroy", "onDestroy", "ondestroy")
                .toString();
        EvydLog.d2File(TAG, "getDestroy: " + script);
        return script;
    }

    /**
     * event1 is the property checked on the bridge object, event2 the method called on it, and
     * event3 the CustomEvent name. The three are kept separate, so the checked name and the called
     * name could differ.
     */
    private static class JsEvent {
        String event1;
        String event2;
        String event3;
        Map<String, Object> params;

        private final static String DETAIL_LIFECYCLE = "javascript:(function(){" +
                "if(window.flutter_inappwebview && window.flutter_inappwebview.%s) {" +
                "window.flutter_inappwebview.%s()" +
                "}" +
                "window.dispatchEvent(new CustomEvent(\"%s\",%s));" +
                "})();";

        private final static String DETAIL_NO_PARAMS_LIFECYCLE = "javascript:(function(){" +
                "if(window.flutter_inappwebview && window.flutter_inappwebview.%s) {" +
                "window.flutter_inappwebview.%s()" +
                "}" +
                "window.dispatchEvent(new CustomEvent(\"%s\"));" +
                "})();";

        public JsEvent(String event1, String event2, String event3) {
            this.event1 = event1;
            this.event2 = event2;
            this.event3 = event3;
        }

        public JsEvent(String event1, String event2, String event3, Map<String, Object> params) {
            this.event1 = event1;
            this.event2 = event2;
            this.event3 = event3;
            this.params = params;
        }

        @Override
        public String toString() {

            // All three builders here use the three-argument constructor, so they always take this
            // branch and dispatch a bare event.
            if (params == null) {
                return String.format(DETAIL_NO_PARAMS_LIFECYCLE, event1, event2, event3);
            }
            Gson gson = new Gson();
            String x = gson.toJson(params);
            return String.format(DETAIL_LIFECYCLE, event1, event2, event3, x);
        }

    }
}
