/*
 * Connects the health module's logging and event-report hooks to this app's file logger and
 * log-report utility.
 */
package egnc.moh.obdetia.nativeLib.init

import android.util.Log
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.log.EvydLog
import egnc.moh.base.utils.eventlog.manager.LogReportUtils

/**
 * 外部模块对健康模块的配置信息
 */
internal fun configHealthModule() {
    // Verbose, debug and info messages go to the debug file log, and warn, error and assert go to
    // the error file log; any other level is dropped.
    HealthConfig.getInstance().log = { level: Int, tag: String, msg: String ->
        when (level) {
            Log.VERBOSE, Log.DEBUG, Log.INFO -> {
                EvydLog.d2File(tag, msg)
            }
            Log.WARN, Log.ERROR, Log.ASSERT -> {
                EvydLog.e2File(tag, msg)
            }
            else -> {}
        }
    }
    // Events are recorded with source "native" and an empty final map; extra may be null.
    HealthConfig.getInstance().logReport = { action: String, extra: Map<String, Any?>? ->
        LogReportUtils.getInstance().addDefaultLog(action, "native", extra, emptyMap<String, Any>())
    }
}
