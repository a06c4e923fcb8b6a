/*
 * Checks a sleep time range, logs the window it reads from and returns a sleep result.
 * getSearchStartTime supplies the logged window start from lastSleepTime. The returned list is
 * empty on every path shown.
 */
package com.welvolor.core.mobile.android.health.sync.google

import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.model.SleepData
import com.welvolor.core.mobile.android.health.model.SyncBean
import com.welvolor.core.mobile.android.health.sync.ISleepSync

import java.util.Date

internal class GoogleSleepSync : ISleepSync {
    val tag = "GoogleSleepSync"
    override suspend fun syncSleepData(
        startTime: Long, endTime: Long,
        lastSleepTime: Long
    ): SyncBean<List<SleepData>> {
        // Non-positive or reversed bounds give a failed result with an empty list; startTime 5000
        // with endTime 5000 counts as reversed.
        if (startTime <= 0 ||
            endTime <= 0 || startTime >= endTime
        ) {
            return SyncBean<List<SleepData>>(false, data = emptyList())
        }
        val searchStartTime = getSearchStartTime(startTime, lastSleepTime)
        val resultList = mutableListOf<SleepData>()
        HealthConfig.logE(
            tag, "read sleep data from " + Date(searchStartTime).toLocaleString()
                    + " ~ " + Date(endTime).toLocaleString()
        )
        return SyncBean<List<SleepData>>(true, data = resultList)
    }

    private fun getSearchStartTime(startTime: Long, lastSleepTime: Long): Long {
        return lastSleepTime
    }
}
