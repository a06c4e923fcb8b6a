/*
 * Decides whether an activity belongs to this app by reading the task affinity from the activity's
 * manifest info. It then compares that affinity with a fixed affinity, first alone and then joined
 * by a colon with the process uid, pid or thread id, in either order.
 */
package com.ixsanex.mobile.route.plugin.common

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Process

class EvydTaskAffinity constructor() : ActivityFilter {
    // 自己项目标识
    private val taskAffinity = "evyd.android.gnc"

    override fun isEvydActivity(activity: Activity): Boolean {
        val targetTaskAffinity = getTaskAffinity(activity)
        val myPid = Process.myPid()
        val myTid = Process.myTid()
        val myUid = Process.myUid()

        if (taskAffinity == targetTaskAffinity) {
            return true
        }
        if (myUid.toString() + ":" + taskAffinity == targetTaskAffinity) {
            return true
        }
        if (taskAffinity + ":" + myUid == targetTaskAffinity) {
            return true
        }
        // The pid and tid forms are accepted on either side of the colon, like the uid checks
        // above.
        val processTaskArray = listOf(myPid.toString() + ":" + taskAffinity,
            myTid.toString() + ":" + taskAffinity,
            taskAffinity + ":" + myPid,
            taskAffinity + ":" + myTid)
        if (processTaskArray.indexOf(targetTaskAffinity) >= 0) {
            return true
        }
        return false
    }

    /**
     * If the package manager lookup throws, this returns an empty string, so the checks above see
     * no declared affinity.
     */
    private fun getTaskAffinity(activity: Activity): String {
        var taskAffinity = ""
        try {
            val pm = activity.packageManager
            val info = pm.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
            taskAffinity = info.taskAffinity
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return taskAffinity
    }
}
