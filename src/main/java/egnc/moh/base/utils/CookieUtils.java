/*
 * Builds the app's common identity values (login token when present, source code, board-product
 * model, app version, OS version and device id) and either writes them as cookies for the base URL
 * into the WebView CookieManager or joins them as a query string. injectCookies lazily obtains the
 * shared CookieManager that setCookie and clear write through, so it must have succeeded once
 * before clear or a direct setCookie call. Each write is flushed to storage at once.
 */
package egnc.moh.base.utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import androidx.core.util.Pair;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;

import egnc.moh.base.account.AccountManager;
import egnc.moh.base.config.EvydEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CookieUtils {
    /**
     * Set lazily by injectCookies; null until then, and setCookie dereferences it.
     */
    public static CookieManager cookieManager;
    private static final String TAG = "CookieUtils";

    // auth token
    public static final String TOKEN = "_evyd_wlapp_token";
    // app source
    public static final String SOURCE = "_evyd_wlapp_source";
    // device model
    public static final String MODEL = "_evyd_wlapp_model";
    // app version
    public static final String VERSION = "_evyd_wlapp_v";
    // os version
    public static final String OS_VERSION = "_evyd_wlapp_osv";
    // device id
    public static final String DEVICE_ID = "_evyd_wlapp_device";

    /**
     * Writes each common cookie to the base URL with an empty Domain, Path "/" and no Expires or
     * Max-Age, so they are session cookies; only the token carries SameSite=Lax.
     */
    public static void injectCookies() {
        if(cookieManager == null){
            // CookieManager.getInstance can throw when no WebView provider is available. The error
            // is logged and no cookies are injected.
            try {
                cookieManager = CookieManager.getInstance();
            } catch (Exception e) {
                Log.e(TAG, "CookieManager unavailable", e);
                return;
            }
        }

        for (Pair<String, String> cookie : getAppCommonCookies()) {
            String url = EvydEnvironment.getBaseUrl() + "";
            String name = cookie.first;
            String value = cookie.second;
            String domain = "";
            String path = "/";
            Long expiresDate = null;
            Integer maxAge = null;
            Boolean isSecure = null;
            Boolean isHttpOnly = null;
            String sameSite = null;

            boolean needUpdateCookie = cookie.first.equalsIgnoreCase(TOKEN);

            if (cookie.first.equals(TOKEN)){
                sameSite = "Lax";
            }

            setCookie(url, name, value, domain, path, expiresDate, maxAge, isSecure, isHttpOnly, sameSite);
        }
    }

    /**
     * Joins the common cookies as name=value pairs separated by "&", e.g.
     * "_evyd_wlapp_source=202&_evyd_wlapp_model=..." when no token is stored; values are appended
     * as they stand.
     */
    public static String getAppCookiesToParams() {
        String urlParam = null;

        List<Pair<String, String>> commonCookies = getAppCommonCookies();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < commonCookies.size(); i++) {
            Pair<String, String> cookie = commonCookies.get(i);
            builder.append(cookie.first).append("=").append(cookie.second);
            if (i < commonCookies.size() - 1) {
                builder.append("&");
            }
        }
        urlParam = builder.toString();

        return urlParam;
    }

    /**
     * Returns the cookies in a fixed order, token first; the token pair is left out when no token
     * is stored, so the list has five or six entries.
     */
    public static List<Pair<String, String>> getAppCommonCookies() {
        List<Pair<String, String>> cookies = new ArrayList<>();

        // cookie - token
        String token = AccountManager.getInstance().getTokenString();
        if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(token)){
            cookies.add(Pair.create(TOKEN, TextUtils.isEmpty(token) ? "" : token));
        }

        // cookie - evyd_wlapp_source
        cookies.add(Pair.create(SOURCE, "202"));

        // cookie - evyd_wlapp_model
        String model2 = android.os.Build.BOARD + "-" + android.os.Build.PRODUCT;
        cookies.add(Pair.create(MODEL, model2));

        // cookie - evyd_wlapp_v
        String version = AppUtils.getAppVersionName();
        cookies.add(Pair.create(VERSION, version));

        // cookie - evyd_wlapp_osv
        String osVersion = "android " + Build.VERSION.RELEASE;
        cookies.add(Pair.create(OS_VERSION, osVersion));

        // cookie - evyd_wlapp_device
        String deviceId = DeviceUtils.getUniqueDeviceId();
        cookies.add(Pair.create(DEVICE_ID, deviceId));

        return cookies;
    }

    /**
     * Assembles a Set-Cookie style string, adding Expires, Max-Age, Secure, HttpOnly and SameSite
     * only when given; null Booleans count as false. Name "a", value "1", domain "", path "/" and
     * nothing else gives "a=1; Domain=; Path=/;".
     */
    public static void setCookie(String url, String name, String value, String domain, String path, Long expiresDate, Integer maxAge, Boolean isSecure, Boolean isHttpOnly, String sameSite) {
        String cookie = name + "=" + value + "; Domain=" + domain + "; Path=" + path;
        if (expiresDate != null) {
            cookie = cookie + "; Expires=" + getCookieExpirationDate(expiresDate);
        }

        if (maxAge != null) {
            cookie = cookie + "; Max-Age=" + maxAge.toString();
        }

        if (isSecure != null && isSecure) {
            cookie = cookie + "; Secure";
        }

        if (isHttpOnly != null && isHttpOnly) {
            cookie = cookie + "; HttpOnly";
        }

        if (sameSite != null) {
            cookie = cookie + "; SameSite=" + sameSite;
        }

        cookie = cookie + ";";

        // The callback only logs successful writes; flush persists the cookie store right away
        // rather than waiting for a later sync.
        cookieManager.setCookie(url, cookie, new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
                if(aBoolean){
                    Log.d(TAG, "setCookie:" + name);

                }

            }
        });
        cookieManager.flush();
    }

    /**
     * Formats milliseconds since the epoch in the HTTP cookie date style, in GMT with US day and
     * month names.
     */
    private static String getCookieExpirationDate(Long expiration) {
        SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(new Date(expiration.longValue()));
    }

    /**
     * Overwrites the token cookie with an empty value using the same URL, path and SameSite as
     * injectCookies, so the same cookie is replaced; cookieManager must already be set.
     */
    public static void clear() {
        setCookie(EvydEnvironment.getBaseUrl() + "", TOKEN, "", "", "/", null, null, null, null, "Lax");

    }
}
