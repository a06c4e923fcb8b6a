/*
 * Declares a suspending activity sync over a time window, returning ActivityTrack lists wrapped in
 * SyncBean.
 */
package com.welvolor.core.mobile.android.health.sync

import com.welvolor.core.mobile.android.health.model.ActivityTrack
import com.welvolor.core.mobile.android.health.model.SyncBean

interface IActivitySync {
    suspend fun syncActivity(
        startTime: Long, // 传入的默认开始时间
        endTime: Long,// 传入的默认结束时间
        lastActivityTime: Long
    ): SyncBean<List<ActivityTrack>>
}
