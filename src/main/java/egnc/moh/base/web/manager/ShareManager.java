/*
 * Checks whether share targets are installed and launches share intents for an SMS app and three
 * social apps. Platform names map to package names, and installation is found by scanning the
 * installed package list. A messages share can carry an image: the base64 data is written to a
 * cache file, exposed as a URI and sent from the top activity with request code 4102. Other apps
 * get a plain-text chooser with code 4103, and installation checks reach the caller through the
 * bridge callback.
 */
package egnc.moh.base.web.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.welvolor.log.EvydLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 处理分享功能
 */

public class ShareManager {
    private static final String SHARE_PARENT_DIR = "share";

    /**
     * Unknown platforms give an empty string, which isAppInstalled treats as not installed.
     */
    private static String getShareAppPackageName(String platform) {
        String packageName = "";
        switch (platform) {
            case "messages":
                packageName = "com.android.mms";
                break;
            case "facebook":
                packageName = "com.facebook.katana";
                break;
            case "whatsapp":
                packageName = "com.whatsapp";
                break;
            case "instagram":
                packageName = "com.instagram.android";
                break;
        }

        return packageName;
    }

    private static boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        // Flag 0 asks only for basic package data; every call does a linear scan of all installed
        // packages.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo packageInfo = packageInfos.get(i);
                if (packageInfo.packageName.equals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isMessagesInstalled(Context context) {
        Map<String, String> messageInfo = getMessageInfo(context);
        return !TextUtils.isEmpty(messageInfo.get("packageName"));
    }

    private static String getMessagePackage() {
        Map<String, String> messageInfo = getMessageInfo(Utils.getApp());
        return messageInfo.get("packageName");
    }

    /**
     * Picks the first of the three known messaging packages in the order the installed list
     * returns them, not the order added here; the map holds an empty string when none is
     * installed.
     */
    private static Map<String, String> getMessageInfo(Context context) {

        List<String> availablePackage = new ArrayList<>();
        availablePackage.add("com.android.mms");
        availablePackage.add("com.samsung.android.messaging");
        availablePackage.add("com.google.android.apps.messaging");

        PackageManager packageManager = context.getPackageManager();
        String pg = "";
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo packageInfo = packageInfos.get(i);
                String packageName = packageInfo.packageName;
                if (availablePackage.contains(packageName)) {
                    pg = packageName;
                    break;
                }
            }
        }

        Map<String, String> result = new HashMap<>();
        result.put("packageName", pg);
        return result;

    }

    /**
     * Returns one boolean per argument in the same order; for example ["whatsapp","unknown"] gives
     * [true, false] when that app is installed, since an unknown name maps to an empty package.
     * The callback always reports code 0.
     */
    public static void handleAppIsInstalled(String action, JSONArray args, CallMethodManager.CallMethodResultCallback callback) {

        List<Object> result = new ArrayList<>();

        for (int i = 0; i < args.length(); i++) {
            String value = args.optString(i);
            boolean installed = false;
            if (value.equals("messages")) {
                installed = isMessagesInstalled(Utils.getApp());
            } else {
                String shareAppPackageName = getShareAppPackageName(value);
                installed = isAppInstalled(Utils.getApp(), shareAppPackageName);
            }

            result.add(installed);
        }

        callback.onCallMethodResult(action, result, 0, "success");

    }

    /**
     * Failures report -1 with a null result, and when a share intent is launched no callback is
     * made here; platform must be non-null because it is switched on.
     */
    public static void handleAppShare(String action, String platform, String link, String base64Image, CallMethodManager.CallMethodResultCallback callback) {

        if (TextUtils.isEmpty(link)) {
            callback.onCallMethodResult(action, null, -1, "failure");
            return;
        }

        switch (platform) {
            case "messages":
                if (!isMessagesInstalled(Utils.getApp())) {
                    callback.onCallMethodResult(action, null, -1, "failure");
                    break;
                }
                shareMessage(link, base64Image);
                break;
            case "facebook":
            case "whatsapp":
            case "instagram":
                if (!isAppInstalled(Utils.getApp(), getShareAppPackageName(platform))) {
                    callback.onCallMethodResult(action, null, -1, "failure");
                    break;
                }
                shareApp(platform, link);
                break;
            default:
                callback.onCallMethodResult(action, null, -1, "failure");
                break;
        }
    }

    private static void shareApp(String platform, String link) {

        String packageName = getShareAppPackageName(platform);
        boolean isAppExist = isAppInstalled(Utils.getApp(), packageName);
        // A missing target app is only logged here.
        if (!isAppExist) {
            EvydLog.INSTANCE.d2File("app is not exist");
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        if (!TextUtils.isEmpty(link)) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            sendIntent.setPackage(packageName);
            // setPackage restricts the send intent to that one app, and the result comes back to
            // the top activity under request code 4103.
            ActivityUtils.getTopActivity().startActivityForResult(Intent.createChooser(sendIntent, ""), 4103);
        }
    }

    private static void shareMessage(String text, String imageBase64) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri = null;

        String imgUrl = getImageUrl(imageBase64);
        if (!TextUtils.isEmpty(imgUrl)) {
            uri = getFileContentUri(imgUrl, "com.android.mms");
        }

        if (null != uri) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        intent.putExtra("sms_body", text);

        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        intent.setType("image/*");
        String pg = getMessagePackage();
        // pg is an empty string when no known messaging app is found; handleAppShare checks for
        // that before calling here.
        intent.setPackage(pg);
        ActivityUtils.getTopActivity().startActivityForResult(intent, 4102);
    }

    private static String getImageUrl(String base64Data) {
        if (TextUtils.isEmpty(base64Data)) {
            return "";
        }

        String imgUrl = null;
        FileOutputStream fos = null;
        try {
            String[] split = base64Data.split(",");
            // Only the part after the last comma is decoded, so a data-URL prefix is dropped:
            // "data:image/png;base64,AAAA" decodes "AAAA", and plain base64 with no comma is used
            // whole.
            String imgBase64 = split[split.length - 1];
            byte[] decode = Base64.decode(imgBase64, Base64.DEFAULT);

            File cacheDir = ActivityUtils.getTopActivity().getCacheDir();
            File pa = new File(cacheDir, SHARE_PARENT_DIR);
            if (!pa.exists()) {
                pa.mkdirs();
            }

            // The file name is the current time in milliseconds with a .jpeg suffix, whatever the
            // decoded format is.
            File file = new File(pa, System.currentTimeMillis() + ".jpeg");
            if (!file.exists()) {
                file.createNewFile();
            }

            fos = new FileOutputStream(file);
            fos.write(decode);

            imgUrl = file.getAbsolutePath();

        } catch (Exception e) {
            // Any failure, including malformed base64, returns null, while empty input returned an
            // empty string, and callers treat both as no image; the finally block still flushes
            // and closes the stream, ignoring its errors.
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                }
            } catch (IOException e) {
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }

        return imgUrl;
    }

    private static Uri getFileContentUri(String imgUrl, String openPackage) {

        File file = new File(imgUrl);
        if (!file.exists()) {
            return null;
        }

        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //7.0及以上通过FileProvider共享文件
            uri = FileProvider.getUriForFile(Utils.getApp(), Utils.getApp().getPackageName() + ".shareprovider", file);
            ActivityUtils.getTopActivity().grantUriPermission(openPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(imgUrl));
        }

        return uri;

    }

}
