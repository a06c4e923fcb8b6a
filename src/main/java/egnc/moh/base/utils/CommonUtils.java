/*
 * Static helpers that mask phone numbers, card numbers and emails for display, describe the
 * device, build a WebView user agent, convert between Locale objects and language tags, highlight
 * keywords and run scripts in a WebView. handleWebViewDir picks candidate WebView lock files for
 * the current process, tryLockOrRecreateFile probes one and createFile rebuilds it. The only
 * shared state is the cached device name behind a synchronized accessor.
 */
package egnc.moh.base.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.webkit.WebView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ProcessUtils;
import com.blankj.utilcode.util.RomUtils;
import com.jaredrummler.android.device.DeviceName;

import egnc.moh.base.config.EvydEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtils {
    /**
     * Cache for deviceName(); empty means it has not been looked up yet.
     */
    private static String deviceName = "";

    /**
     * Returns "****" when either part is empty, else adds "+" unless regCode already has it and
     * masks the number, e.g. ("673", "7123456") gives "+673 71***56".
     */
    public static String mobileEncryptWithFormat(String regCode, String mobile) {
        if (TextUtils.isEmpty(regCode) || TextUtils.isEmpty(mobile)) {
            return "****";
        } else {
            return regCode.startsWith("+") ? regCode + " " + mobileEncrypt(mobile) : "+" + regCode + " " + mobileEncrypt(mobile);
        }
    }

    /**
     * Same format without masking; regCode must be non-null because startsWith is called on it.
     */
    public static String mobileWithFormat(String regCode, String mobile) {
        return regCode.startsWith("+") ? regCode + " " + mobile : "+" + regCode + " " + mobile;
    }

    /**
     * Keeps two characters at each end and puts one star per character beyond four in between,
     * through the $1 and $3 groups, so "12345678" becomes "12****78"; null, empty or
     * four-character input is returned unchanged.
     */
    public static String mobileEncrypt(String mobile) {
        if (!TextUtils.isEmpty(mobile) && mobile.length() > 4) {
            int len = mobile.length() - 4;
            StringBuilder s = new StringBuilder().append("$1");

            for (int i = 0; i < len; ++i) {
                s.append("*");
            }

            s.append("$3");
            mobile = mobile.trim().replaceAll("(.{2})(.+)(.{2})", s.toString());
        }

        return mobile;
    }

    /**
     * Case-insensitive match of the build manufacturer against one fixed brand name; an empty
     * manufacturer gives false.
     */
    public static boolean isMiui() {
        if (TextUtils.isEmpty(Build.MANUFACTURER)) {
            return false;
        } else {
            return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
        }
    }

    /**
     * Returns a JSON string of build fields and display metrics; ABIs are joined by hand as
     * "[arm64-v8a,armeabi-v7a]", an empty ABI array giving "". EvydEnvironment.getApp() is
     * dereferenced, so it must return an application.
     */
    public static String deviceDetails() {
        Map<String, Object> details = new HashMap();
        StringBuilder supportedAbis = new StringBuilder();

        for (int i = 0; i < Build.SUPPORTED_ABIS.length; ++i) {
            if (i == 0) {
                supportedAbis.append("[");
            }

            supportedAbis.append(Build.SUPPORTED_ABIS[i]);
            if (i == Build.SUPPORTED_ABIS.length - 1) {
                supportedAbis.append("]");
            } else {
                supportedAbis.append(",");
            }
        }

        details.put("CPU_ABIs", supportedAbis.toString());
        details.put("FINGERPRINT", Build.FINGERPRINT);
        details.put("HARDWARE", Build.HARDWARE);
        details.put("HOST", Build.HOST);
        details.put("MODEL", Build.MODEL);
        details.put("TIME", Build.TIME);
        details.put("DISPLAY", EvydEnvironment.getApp().getResources().getDisplayMetrics().toString());
        return (new JSONObject(details)).toString();
    }

    /**
     * Returns 0 when the platform status_bar_height resource is absent, since getIdentifier then
     * returns 0.
     */
    public static int getStatusBarHeightCompat(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelOffset(resourceId);
        }

        return statusBarHeight;
    }

    /**
     * Styles only the first occurrence of each key, which must occur in targetStr for the span
     * bounds to be valid; hexColor must be a form Color.parseColor accepts, e.g. "#FF3300".
     */
    public static SpannableString changeHeighLightByKey(String targetStr, String[] keys, boolean isBold, String hexColor) {
        SpannableString ss = new SpannableString(targetStr);
        String[] keyArray = keys;
        int keyCount = keys.length;

        for (int i = 0; i < keyCount; ++i) {
            String key = keyArray[i];
            int keyIndex = targetStr.indexOf(key);
            int keyEndIndex = key.length() + keyIndex;
            if (isBold) {
                // StyleSpan(1) is bold; flag 34 is SPAN_EXCLUSIVE_INCLUSIVE, so text inserted at
                // the span end takes the style too.
                ss.setSpan(new StyleSpan(1), keyIndex, keyEndIndex, 34);
            }

            if (!TextUtils.isEmpty(hexColor)) {
                ss.setSpan(new ForegroundColorSpan(Color.parseColor(hexColor)), keyIndex, keyEndIndex, 34);
            }
        }

        return ss;
    }

    /**
     * Returns the part before the underscore, "" for a null locale, or the whole string when there
     * are two or more underscores; a country shaped like "rUS" is only logged, so "en_rUS" gives
     * "en".
     */
    public static String getLanguage(Locale locale) {
        if (locale == null) {
            return "";
        } else {
            String language = locale.getLanguage();
            String[] split = language.split("_");
            if (split.length == 1) {
                language = split[0];
            } else if (split.length == 2) {
                language = split[0];
                String country = split[1];
                if (country.charAt(0) == 'r' && country.length() == 3) {
                    Log.d("CommonUtils", "country [" + country.substring(1) + "] was miss");
                }
            }

            return language;
        }
    }

    /**
     * Returns null for empty input, a language-only Locale for one part, the whole string as
     * language for three or more parts, and language plus country for two, stripping a leading r
     * so "zh_rCN" and "zh_CN" both give Locale("zh", "CN").
     */
    public static Locale getLocale(String language) {
        if (TextUtils.isEmpty(language)) {
            return null;
        } else {
            String[] split = language.split("_");
            if (split.length == 1) {
                return new Locale(split[0]);
            } else if (split.length != 2) {
                return new Locale(language);
            } else {
                String country = split[1];
                if (split[1].charAt(0) == 'r' && split[1].length() == 3) {
                    country = split[1].substring(1);
                }

                return new Locale(split[0], country);
            }
        }
    }

    /**
     * Appends "Obdetia_Android_Source/202_Version/<app version>_OSVersion/android
     * <release>_Model/<manufacturer>-<model>" after the default agent and a space, or alone when
     * the default is empty; 202 matches the SOURCE cookie in CookieUtils.
     */
    public static String getUserAgentString(String defautUserAgent) {
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(defautUserAgent)) {
            stringBuilder.append(defautUserAgent);
            stringBuilder.append(" ");
        }

        stringBuilder.append(String.format("Obdetia_Android_Source/%s_Version/%s_OSVersion/%s_Model/%s", "202", AppUtils.getAppVersionName(), "android " + Build.VERSION.RELEASE, Build.MANUFACTURER + "-" + Build.MODEL));
        return stringBuilder.toString();
    }

    public static String getDesensitinationEmail(String targetEmail) {
        if (TextUtils.isEmpty(targetEmail)) {
            return "";
        } else {
            int index = targetEmail.indexOf("@");
            if (index < 0) {
                index = targetEmail.length();
            }
            StringBuilder sb = new StringBuilder();
            if (index <= 5) {
                sb.append(targetEmail.substring(0, Math.min(index, 2)));
                sb.append("***");
                sb.append(targetEmail.substring(index));
            } else {
                sb.append(targetEmail.substring(0, 2));
                sb.append("***");
                sb.append(targetEmail.substring(index - 2));
            }

            return sb.toString();
        }
    }

    /**
     * A null view does nothing; a non-null webFormViewJs is a format template into which
     * resolveObject goes as a JSON string literal, so "abc" with "resolve(%s)" runs
     * resolve("abc"); otherwise resolveObject runs as it is.
     */
    public static void injectDeferredObject(final WebView view, String resolveObject, String webFormViewJs) {
        if (view != null) {
            if (webFormViewJs != null) {
                JSONArray urlArray = new JSONArray();
                urlArray.put(resolveObject);
                String urlArrayJson = urlArray.toString();
                resolveObject = String.format(webFormViewJs, urlArrayJson.substring(1, urlArrayJson.length() - 1));
            }

            final String finalScriptToInject = resolveObject;
            // Posting runs evaluateJavascript on the thread that owns the view.
            view.post(new Runnable() {
                public void run() {
                    view.evaluateJavascript(finalScriptToInject, null);
                }
            });
        }
    }

    /**
     * From API 28, gives secondary processes their own WebView data directory and probes one
     * existing webview_data.lock; earlier releases return at once, and exceptions are printed and
     * swallowed.
     */
    public static void handleWebViewDir(Context context) {
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }

        try {
            Set<String> webViewDataDir = new HashSet();
            String dataDir = context.getDataDir().getAbsolutePath();
            String currentProcessName = ProcessUtils.getCurrentProcessName();
            File lockFile;
            String filePath;
            if (!TextUtils.equals(context.getPackageName(), currentProcessName)) {
                // An empty process name falls back to the package name for the suffix.
                if (TextUtils.isEmpty(currentProcessName)) {
                    currentProcessName = context.getPackageName();
                }

                // Must precede any WebView creation in this process; a later call throws and is
                // caught below.
                WebView.setDataDirectorySuffix(currentProcessName);
                String processNameSubFix = "_" + currentProcessName;
                filePath = dataDir + "/app_webview" + processNameSubFix + "/" + "webview_data.lock";
                webViewDataDir.add(filePath);
                // When the RomUtils check matches, the app_hws_webview lock path is a candidate
                // too.
                if (RomUtils.isHuawei()) {
                    filePath = dataDir + "/app_hws_webview" + processNameSubFix + "/" + "webview_data.lock";
                    webViewDataDir.add(filePath);
                }
            } else {
                String processNameSubFix = "_" + currentProcessName;
                // The main process checks both the unsuffixed and the suffixed directories.
                filePath = dataDir + "/app_webview" + "/" + "webview_data.lock";
                webViewDataDir.add(filePath);
                filePath = dataDir + "/app_webview" + processNameSubFix + "/" + "webview_data.lock";
                webViewDataDir.add(filePath);
                if (RomUtils.isHuawei()) {
                    filePath = dataDir + "/app_hws_webview" + "/" + "webview_data.lock";
                    webViewDataDir.add(filePath);
                    filePath = dataDir + "/app_hws_webview" + processNameSubFix + "/" + "webview_data.lock";
                    webViewDataDir.add(filePath);
                }
            }

            // HashSet order is not insertion order, so which candidate is tried first is not
            // fixed.
            Iterator iterator = webViewDataDir.iterator();

            // only the first existing lock file is checked
            while (iterator.hasNext()) {
                String path = (String) iterator.next();
                lockFile = new File(path);
                if (lockFile.exists()) {
                    tryLockOrRecreateFile(lockFile);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A granted non-blocking tryLock is released at once and the file kept; a null lock (held
     * elsewhere) or any exception deletes the file, and it is recreated only if deletion
     * succeeded.
     */
    private static void tryLockOrRecreateFile(File lockFile) {
        boolean needRecreateFile;
        RandomAccessFile raf = null;

        try {
            try {
                raf = new RandomAccessFile(lockFile, "rw");
                FileLock fl = raf.getChannel().tryLock();
                if (fl != null) {
                    fl.close();
                } else {
                    needRecreateFile = lockFile.delete();
                    createFile(lockFile, needRecreateFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
                needRecreateFile = false;
                if (lockFile.exists()) {
                    needRecreateFile = lockFile.delete();
                }

                createFile(lockFile, needRecreateFile);
            }

        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }

        }

    }

    /**
     * Creates the file only after a successful delete and only if it is still absent; errors are
     * printed.
     */
    private static void createFile(File lockFile, boolean needRecreateFile) {
        try {
            if (needRecreateFile && !lockFile.exists()) {
                lockFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Synchronized so concurrent callers share one lookup; an empty or null result is not cached
     * and is queried again next time.
     */
    public static synchronized String deviceName() {
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = DeviceName.getDeviceName();
        }

        return deviceName;
    }

    /**
     * Always writes four stars, hiding the length: "1234567890" becomes "12****90"; four
     * characters or fewer are returned unchanged.
     */
    public static String cardEncrypt(String cardno) {
        if (!TextUtils.isEmpty(cardno) && cardno.length() > 4) {
            int len = 4;
            StringBuilder s = new StringBuilder().append("$1");

            for (int i = 0; i < len; ++i) {
                s.append("*");
            }

            s.append("$3");
            cardno = cardno.trim().replaceAll("(.{2})(.+)(.{2})", s.toString());
        }

        return cardno;
    }
}
