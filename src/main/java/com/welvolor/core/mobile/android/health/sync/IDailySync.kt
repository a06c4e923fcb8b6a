/*
 * Declares a suspending daily sync over a time window returning SyncBean<ActivityData>.
 */
package com.welvolor.core.mobile.android.health.sync

import com.welvolor.core.mobile.android.health.model.ActivityData
import com.welvolor.core.mobile.android.health.model.SyncBean
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

interface IDailySync {
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    suspend fun syncDaily(
        startTime: Long,
        endTime: Long,
    ): SyncBean<ActivityData>
}
