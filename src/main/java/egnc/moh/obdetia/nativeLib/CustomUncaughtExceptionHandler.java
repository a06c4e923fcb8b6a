/*
 * Handles an uncaught exception by sending it to Crashlytics and writing it to the log file. It
 * then waits one second and ends the whole process.
 */
package egnc.moh.obdetia.nativeLib;

import android.util.Log;

import com.welvolor.log.EvydLog;

import egnc.moh.obdetia.nativeLib.log.LogRecoveryManager;

public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String LOG_TAG = "CustomUncaughtExceptionHandler";

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        CrashlyticsWrapper.INSTANCE.recordException(e);
        EvydLog.w2File(LOG_TAG, e);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if(LogRecoveryManager.Companion.isTest()) {
            Log.d("RECOVERY_TAG","正在退出： System.exit(0)");
        }
        // Exit runs even if the sleep was interrupted, and this handler never hands the throwable
        // on to another handler.
        System.exit(0);
    }

}
