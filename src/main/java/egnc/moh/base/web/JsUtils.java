/*
 * Builds "javascript:" strings that either dispatch a CustomEvent on window or set window globals
 * for the page. The public builders put values into maps, and the nested JsEvent serialises them
 * with Gson as the event's init object. For this reason, payloads sit under a "detail" key and the
 * page reads them from event.detail.
 */
package egnc.moh.base.web;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用的JS执行方式
 */
public class JsUtils {

    /**
     * Example: scheme "a", id "1" and null data give
     * CustomEvent("schemeCallback",{"detail":{"scheme":"a","callId":"1"}}), with keys in HashMap
     * order. The "params" key is left out entirely when data is null.
     */
    public static String getCallBackToH5Code(String scheme, String callbackId, Object data) {
        Map<String, Object> detail = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("scheme", scheme);
        params.put("callId", callbackId);
        if (data != null) {
            params.put("params", data);
        }
        detail.put("detail", params);
        return new JsEvent("schemeCallback", detail).toString();
    }


    /**
     * 返回用于拼接生命周期onresume的js字符串
     */
    public static String getResume() {
        return new JsEvent("onresume").toString();
    }

    /**
     * 返回用于拼接在生命周期onpause时的js字符串
     */
    public static String getPause() {
        return new JsEvent("onpause").toString();
    }

    public static String getCatchBack() {
        return new JsEvent("catchBack").toString();
    }

    /**
     * 返回用于通知H5窗口上下边距(windowinset)的js字符串
     */
    public static String getWindowInsertTop(int top, int bottom) {
        // Result is CustomEvent("windowinset",{"detail":{"top":top,"bottom":bottom}}).
        Map<String, Object> detail = new HashMap<>();
        detail.put("top", top);
        detail.put("bottom", bottom);
        Map<String, Object> params = new HashMap<>();
        params.put("detail", detail);
        return new JsEvent("windowinset", params).toString();
    }

    /**
     * 返回用于拼接原生状态栏高度和导航栏高度的值，供前端原生使用
     */
    public static String getPageStarted(int top, int bottom) {
        // These values are set as plain window globals, not sent as an event, so the page must
        // read them after this script runs.
        return "javascript:(function(){" +
                String.format("window.nativeStatusHeight=%d, window.nativeNavHeight=%d;", top, bottom) +
                "})();";
    }

    /**
     * 返回屏幕原始分辨率
     */
    public static String getPageStaredScreen(int screenWidth, int screenHeight) {
        return "javascript:(function(){" +
                String.format("window.nativeDeviceWidth=%d, window.nativeDeviceHeight=%d;", screenWidth, screenHeight) +
                "})();";
    }

    /**
     * Pairs an event name with optional init params. Its two templates choose between an event
     * with an init object and a bare event.
     */
    private static class JsEvent {
        String event;
        Map<String, Object> params;

        //与H5协商统一
        private final static String DETAIL = "javascript:(function(){window.dispatchEvent(new CustomEvent(\"%s\",%s));})();";
        private final static String DETAIL_NO_PARAMS = "javascript:(function(){window.dispatchEvent(new CustomEvent(\"%s\"));})();";

        public JsEvent(String event) {
            this.event = event;
        }

        public JsEvent(String event, Map<String, Object> params) {
            this.event = event;
            this.params = params;
        }

        @Override
        public String toString() {
            // A null event name yields an empty string, not a script.
            if (event == null) {
                return "";
            }
            if (params == null) {
                // The event name is put inside double quotes as is. The builders here pass only
                // fixed literal names.
                return String.format(DETAIL_NO_PARAMS, event);
            }
            Gson gson = new Gson();
            String x = gson.toJson(params);
            return String.format(DETAIL, event, x);
        }

    }

}
