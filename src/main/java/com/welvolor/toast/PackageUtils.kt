package com.welvolor.toast

import android.app.ActivityManager
import android.content.Context

object PackageUtils {

    /**
     * True when this app's process is the one the user sees.
     */
    @JvmStatic
    fun isApplicationInForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return am.runningAppProcesses?.any {
            it.processName == context.packageName &&
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } ?: false
    }
}
