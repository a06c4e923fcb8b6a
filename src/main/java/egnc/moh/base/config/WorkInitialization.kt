/*
 * Runs as an androidx.startup initializer that prepares the environment and logging before other
 * app code uses them. create sets up EvydEnvironment on the calling thread, then launches an
 * IO-dispatcher coroutine that picks the prod or non-prod EvydLog setup and installs a
 * RoutePluginLog logger. A CountDownLatch links the two, so create blocks until the coroutine
 * finishes or five seconds pass.
 */
package egnc.moh.base.config

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.startup.Initializer
import com.blankj.utilcode.util.LogUtils
import com.ixsanex.mobile.route.RoutePluginLog
import com.welvolor.log.EvydLog
import egnc.moh.base.utils.ExceptionUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WorkInitialization : Initializer<Int> {

    companion object {
        const val LOG_TAG = "WorkInitialization"
    }

    /**
     * The cast assumes the startup context is the Application. Every path returns 0, whether the
     * background setup finished, threw or timed out.
     */
    override fun create(context: Context): Int {
        Log.d(LOG_TAG, "create start")
        EvydEnvironment.init(context as Application, LOG_TAG)
        val latch = CountDownLatch(1)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                Log.d(LOG_TAG, "scope start")
                if (EvydEnvWrapper.isProd()) {
                    EvydLog.initLogUtilsForProd()
                } else {
                    EvydLog.initLogUtilsForOthers()
                }
                initRoutePluginLog()
                Log.d(LOG_TAG, "scope end")
            } finally {
                Log.d(LOG_TAG, "latch countDown")
                latch.countDown()
            }
        }
        // Wait at most 5 seconds for the background log setup
        latch.await(5, TimeUnit.SECONDS)
        return 0
    }

    /**
     * Sends each handled RoutePluginLog message to both LogUtils and EvydLog. The throwable goes
     * to LogUtils as converted text and to EvydLog as is, and only EvydLog gets fixed fallbacks
     * for a null tag or message. Any level outside the five listed logs nothing.
     */
    private fun initRoutePluginLog() {
        RoutePluginLog.getInstance().logger = { tag, msg, level, tr ->
            val t = if (tr != null) {
                ExceptionUtils.convert(tr)
            } else ""
            when(level) {
                Log.ERROR -> {
                    LogUtils.dTag(tag, msg, t)
                    EvydLog.d(tag ?: "RoutePluginLog", msg ?: "empty msg", tr)
                }
                Log.WARN -> {
                    LogUtils.dTag(tag, msg, t)
                    EvydLog.d(tag ?: "RoutePluginLog", msg ?: "empty msg", tr)
                }
                Log.INFO -> {
                    LogUtils.dTag(tag, msg, t)
                    EvydLog.d(tag ?: "RoutePluginLog", msg ?: "empty msg", tr)
                }
                Log.DEBUG -> {
                    LogUtils.dTag(tag, msg, t)
                    EvydLog.d(tag ?: "RoutePluginLog", msg ?: "empty msg", tr)
                }
                Log.VERBOSE -> {
                    LogUtils.dTag(tag, msg, t)
                    EvydLog.d(tag ?: "RoutePluginLog", msg ?: "empty msg", tr)
                }
            }
        }
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
