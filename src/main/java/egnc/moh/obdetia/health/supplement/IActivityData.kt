/*
 * Extends the supplement job base with reads of activity summaries over a millisecond time window.
 * The reads go through HealthDataUtil and log both the range and the result to file. The two read
 * methods run the same checks and the same query.
 */
package egnc.moh.obdetia.health.supplement

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog
import egnc.moh.obdetia.health.HealthDataUtil
import egnc.moh.obdetia.health.model.ActivityTrace
import java.util.Date

/**
 *    desc   : 读取Activity数据
 */

abstract class IActivityData : ISupplementJob() {
    val tag = "supplement_activity"

    /**
     * Returns null for a non-positive bound or an empty or inverted window; for example, start
     * 1000 and end 1000 gives null, while start 1000 and end 2000 queries HealthDataUtil.
     */
    suspend fun readActivitySummaryDataAsync(startTime: Long, endTime: Long): List<ActivityTrace>? {
        if (startTime <= 0) return null
        if (endTime <= 0) return null
        if (startTime >= endTime) return null
        EvydLog.d2File(tag, "readActivitySummaryDataAsync  ${Date(startTime).toLocaleString()} to ${Date(endTime).toLocaleString()}")
        // Copies the summaries into a new mutable list, so the caller does not receive the list
        // object that HealthDataUtil returned.
        var result = mutableListOf<ActivityTrace>().apply {
            addAll(HealthDataUtil.getInstance().readActivitySummaryData(startTime, endTime))
        }
        // Writes the whole result as JSON to the log file, so a large window produces a large log
        // line.
        EvydLog.d2File(tag, "result  ${GsonUtils.toJson(result)}")
        return result
    }

    suspend fun readActivitySummaryDataAsyncFit(startTime: Long, endTime: Long): List<ActivityTrace>? {
        if (startTime <= 0) return null
        if (endTime <= 0) return null
        if (startTime >= endTime) return null
        EvydLog.d2File(tag, "readActivitySummaryDataAsync  ${Date(startTime).toLocaleString()} to ${Date(endTime).toLocaleString()}")
        var result = mutableListOf<ActivityTrace>().apply {
            addAll(HealthDataUtil.getInstance().readActivitySummaryData(startTime, endTime))
        }
        EvydLog.d2File(tag, "result  ${GsonUtils.toJson(result)}")
        return result
    }
}
