/*
 * Declares a suspending sleep-data sync over a time window; lastSleepTime defaults to -1 when
 * omitted.
 */
package com.welvolor.core.mobile.android.health.sync

import com.welvolor.core.mobile.android.health.model.SleepData
import com.welvolor.core.mobile.android.health.model.SyncBean

interface ISleepSync {
    suspend fun syncSleepData(
        startTime: Long,
        endTime: Long,
        lastSleepTime: Long = -1,
    ): SyncBean<List<SleepData>>
}
