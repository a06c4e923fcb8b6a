/*
 * Declares a suspending sync of sample data between two times, with timeOut defaulting to 30.
 */
package com.welvolor.core.mobile.android.health.sync

import com.welvolor.core.mobile.android.health.model.DailyData
import com.welvolor.core.mobile.android.health.model.SyncBean

interface ISampleDataSync {

    suspend fun syncSample(
        startTime: Long,
        endTime: Long,
        timeOut: Long = 30L
    ): SyncBean<DailyData>

}
