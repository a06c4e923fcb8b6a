package egnc.moh.obdetia.nativeLib.utils;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Crashlytics logging helper
 */
public class CrashUtils {
    /**
     * Logs a message to Crashlytics; empty messages are ignored
     *
     * @param msg - String message for logging
     */
    public static void log(String msg) {
        if (TextUtils.isEmpty(msg)) return;

        FirebaseCrashlytics.getInstance().log(msg);
    }
}
