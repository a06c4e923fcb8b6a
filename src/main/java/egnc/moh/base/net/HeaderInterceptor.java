/*
 * Adds the app's common headers (client, device, token, version, time zone, user agent, language,
 * trace ID and build number) to every request passing through, reading each value fresh per
 * request. Each value is also written into a static map that getCommonHeader exposes, so other
 * code can read the headers last sent from any thread.
 */
package egnc.moh.base.net;

import android.provider.Settings;
import android.util.Base64;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;

import egnc.moh.base.account.AccountManager;
import egnc.moh.base.config.EvydEnvironment;
import egnc.moh.base.utils.CommonUtils;
import egnc.moh.base.utils.MultiLanguageUtils;
import egnc.moh.base.utils.eventlog.manager.LogReportUtils;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {
    /**
     * Shared across all instances and threads; empty until the first request is intercepted, after
     * which each key holds the value from the most recent request.
     */
    private static Map<String, String> headMap = new ConcurrentHashMap<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request
                .newBuilder();

        // addHeader appends rather than replaces, so a header the request already carries ends up
        // with two values.
        builder.addHeader("Referer", EvydEnvironment.getBaseUrl());
        headMap.put("Referer", EvydEnvironment.getBaseUrl());
        builder.addHeader("evyd-os", "android");
        headMap.put("evyd-os", "android");

        // device header
        builder.addHeader("device-id", DeviceUtils.getUniqueDeviceId());
        headMap.put("device-id", DeviceUtils.getUniqueDeviceId());
        builder.addHeader("old-device-id", Settings.Secure.getString(EvydEnvironment.getApp().getContentResolver(),
                Settings.Secure.ANDROID_ID));
        headMap.put("old-device-id",  Settings.Secure.getString(EvydEnvironment.getApp().getContentResolver(),
                Settings.Secure.ANDROID_ID));
        // The token is read on every request, so a login or logout takes effect from the next
        // call.
        builder.addHeader("wlapp-token", AccountManager.getInstance().getTokenString());
        headMap.put("wlapp-token", AccountManager.getInstance().getTokenString());
        // The device name is Base64 of its default-charset bytes without padding or line breaks,
        // e.g. "ab" gives "YWI" instead of "YWI=". If this throws, only device-name is left out
        // and the remaining headers are still sent.
        try {
            byte[] model = Base64.encode(CommonUtils.deviceName().getBytes(),
                    Base64.NO_PADDING
                            |
                            Base64.NO_WRAP);
            builder.addHeader("device-name", new String(model, "utf-8"));
            headMap.put("device-name", new String(model, "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String versionName = AppUtils.getAppVersionName();
        builder.addHeader("version", versionName);
        headMap.put("version", versionName);
        builder.addHeader("app-version", versionName);
        headMap.put("app-version", versionName);

        TimeZone timeZone =  TimeZone.getDefault();
        builder.addHeader("evyd-time-zone", timeZone.getID());
        headMap.put("evyd-time-zone", timeZone.getID());
        builder.addHeader("user-agent",  CommonUtils.getUserAgentString(""));
        headMap.put("user-agent",  CommonUtils.getUserAgentString(""));

        MultiLanguageUtils.TypeLanguage locale = MultiLanguageUtils.getCurrentLanguage(EvydEnvironment.getApp());
        // Only the language code is sent, e.g. "en" or "ms".
        builder.addHeader("Accept-Language", locale.getLanguage());
        headMap.put("Accept-Language", locale.getLanguage());

        // Trace ID embedded into every request
        builder.addHeader("tid", LogReportUtils.getTraceId());
        headMap.put("tid", LogReportUtils.getTraceId());
        // add app build version-code
        builder.addHeader("app-build-id", String.valueOf(AppUtils.getAppVersionCode()));
        headMap.put("app-build-id", String.valueOf(AppUtils.getAppVersionCode()));
        // Proceeds with the rebuilt request; the original request object is left unchanged.
        return chain.proceed(builder.build());
    }

    /**
     * Returns the live map rather than a copy, so callers see later updates and any change they
     * make is visible to other callers; the headers sent come from the builder, not from this map.
     */
    public static Map<String, String> getCommonHeader() {
        return headMap;
    }
}
