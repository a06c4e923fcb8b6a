/*
 * Splits a millisecond time range into consecutive local-day fragments and provides day-start and
 * day-end helpers for timestamps. splitTime uses getDayStart to find each midnight boundary, and
 * all calculations use the default time zone through Calendar.getInstance().
 */
package com.welvolor.core.mobile.android.health.sync.google

import com.welvolor.core.mobile.android.health.GoogleHealth
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.model.TimeFragment

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import kotlin.jvm.JvmStatic

internal object TimeSplitUtil {
    val tag = "TimeSplitUtil"

    /**
     * 按自然日切分时间段，返回毫秒时间戳
     */
    @JvmStatic
    fun splitTime(mStartTime: Long, mEndTime: Long): ArrayList<TimeFragment> {
        // A reversed, empty or non-positive range is logged and gives an empty list.
        if (mEndTime <= mStartTime || mStartTime <= 0) {
            HealthConfig.logE(
                tag, "sync 整天数据  from " + Date(mStartTime).toLocaleString()
                        + " ~ " + Date(mEndTime).toLocaleString()
            )
            return ArrayList()
        }
        val result = arrayListOf<TimeFragment>()
        // A range shorter than GoogleHealth.daysMillis stays a single fragment with its end kept
        // as given, even if it crosses midnight.
        if (mEndTime - mStartTime < GoogleHealth.daysMillis) {
            result.add(TimeFragment(mStartTime, mEndTime))
        } else {
            val cal = Calendar.getInstance()
            cal.timeInMillis = mStartTime
            var startTime = mStartTime
            // Example: 10:00 on day 1 to 15:00 on day 3 gives day 1 from 10:00 to 23:59:59.999,
            // then all of day 2, then day 3 from 00:00 to 14:59:59.999. The cal object keeps its
            // 10:00 time of day and only endT is truncated, so the last fragment ends at mEndTime
            // minus 1 ms.
            while (startTime < mEndTime) {
                cal.add(Calendar.DATE, 1)
                var endT = cal.timeInMillis
                endT = endT.getDayStart()
                endT = endT.coerceAtMost(mEndTime)
                result += TimeFragment(startTime, endT - 1)
                startTime = endT
            }
        }
        return result
    }

    @JvmStatic
    fun Long.getDayStart(): Long {
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = this
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }

    @JvmStatic
    fun Long.getDayEnd(): Long {
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = this
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        calendar.add(Calendar.DATE, 1)
        return calendar.timeInMillis - 1
    }

}
