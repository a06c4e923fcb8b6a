/*
 * Watches every created and resumed activity to catch a process started on an inner screen, and
 * records page ids for log reports. The first created activity decides what happens. A splash,
 * push or deep-link entry clears KEY_RESTART_APP. Any other activity restarts the app through
 * SplashActivity, and the flag stops a second restart. Each resume moves the current page id into
 * lastPageId, except for WebViewActivity.
 */
package egnc.moh.obdetia.nativeLib

import android.app.Activity
import android.content.Intent

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.welvolor.log.EvydLog
import com.welvolor.push.BHPushActivity

import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.web.WebViewActivity
import egnc.moh.obdetia.nativeLib.activities.DeepLinkActivity

class UpdatePageId : Utils.ActivityLifecycleCallbacks() {
    private val TAG = "UpdatePageId"
    /**
     * Stays true only until the first activity is created; after that, judgeRestartApp returns
     * early.
     */
    private var appStart = true
    override fun onActivityCreated(activity: Activity) {
        super.onActivityCreated(activity)
        judgeRestartApp(activity)
    }

    private fun judgeRestartApp(activity: Activity) {
        val current = activity::class.java.name
        val whiteList = mutableListOf(
            SplashActivity::class.java.name, BHPushActivity::class.java.name, DeepLinkActivity::class.java.name
        )
        EvydLog.e2File(TAG, "onActivityCreated appStart =$appStart current = $current")
        if (!appStart) {
            return
        }
        EvydLog.e2File(TAG, "onActivityCreated ac =$current whiteList = $whiteList")
        if (whiteList.contains(current)) {
            appStart = false
            SPUtils.getInstance().put("KEY_RESTART_APP", false)
            return
        }

        if (appStart) {
            appStart = false
            triggerRestart(activity)
        }
    }

    private fun triggerRestart(context: Activity) {
        // If the flag is still set, the previous restart never reached an allowed entry, so this
        // activity only finishes instead of looping.
        val restartApp = SPUtils.getInstance().getBoolean("KEY_RESTART_APP", false)
        EvydLog.e2File(TAG, "onActivityCreated value =$restartApp")
        if (restartApp) {
            context.finish()
            return
        }

        try {
            // The flag is saved before the process ends, so the next launch can see that a restart
            // was attempted.
            SPUtils.getInstance().put("KEY_RESTART_APP", true)
            ActivityUtils.finishToActivity(context, true)
            val mStartActivity = Intent(context, SplashActivity::class.java)
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.applicationContext.startActivity(mStartActivity)
            context.finishAffinity()
            // Ends the process so that the splash screen starts in a new one.
            System.exit(0)
        } catch (e: Exception) {
            EvydLog.e2File(TAG, listOf("", e))
        }
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            super.onActivityResumed(activity)
            if (activity is WebViewActivity) return
            LogReportUtils.getInstance().lastPageId = LogReportUtils.getInstance().currentPageId
            LogReportUtils.getInstance().currentPageId = getPageId(activity)
        } catch (e: java.lang.Exception) {
            EvydLog.e2File(TAG, listOf("", e))
        }
    }
}
