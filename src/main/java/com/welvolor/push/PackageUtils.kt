package com.welvolor.push

import android.app.ActivityManager
import android.content.Context

/**
 * App-state checks for push handling. The foreground check is the one of com.welvolor.toast.PackageUtils.
 */
object PackageUtils {

    @JvmStatic
    fun isApplicationInForeground(context: Context): Boolean =
        com.welvolor.toast.PackageUtils.isApplicationInForeground(context)

    /**
     * True when the app has at least one task (an activity stack), i.e. it was started and not closed.
     */
    @JvmStatic
    fun checkBHAppRunning(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return am.appTasks.isNotEmpty()
    }
}
