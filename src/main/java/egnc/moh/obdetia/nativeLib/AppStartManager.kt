/*
 * Keeps one process-wide start timestamp: appStart records the wall-clock time and getAppStartTime
 * returns it, and both calls log the value; the value stays 0 until appStart runs.
 */
package egnc.moh.obdetia.nativeLib

import android.util.Log

class AppStartManager {
    companion object {
        @get:JvmName("instance")
        val instance: AppStartManager =
            SingletonHolder.holder
        @JvmStatic fun getInstance() = instance
    }

    private var appStartTime: Long = 0

    /**
     * The nested object is created on first access and backs both instance and getInstance.
     */
    private object SingletonHolder {
        val holder = AppStartManager()
    }

    fun appStart() {
        appStartTime = System.currentTimeMillis()
        Log.d("AppStart_debug", "appStart: appStartTime:$appStartTime")
    }

    fun getAppStartTime(): Long {
        Log.d("AppStart_debug", "getAppStartTime: appStartTime:$appStartTime")
        return appStartTime
    }
}
