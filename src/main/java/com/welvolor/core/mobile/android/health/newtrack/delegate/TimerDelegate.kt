/*
 * Tracks elapsed activity time as a list of start/end ranges plus a base activeTime, with a tick
 * once per second. A java.util.Timer thread posts each tick to a main-looper handler, so range
 * updates, the listener and the text callback all run on the main thread. Starting closes any open
 * range and opens a new one. Stopping cancels the timer, drops queued ticks and closes the range.
 */
package com.welvolor.core.mobile.android.health.newtrack.delegate

import android.os.Handler
import android.os.Looper
import com.welvolor.core.mobile.android.health.model.ActivityDetail
import com.welvolor.core.mobile.android.health.model.ActivityTrackStatus
import com.welvolor.core.mobile.android.health.track.OnStatusChangeTimeListener
import java.util.Timer
import java.util.TimerTask

internal class TimerDelegate(val delegate: NewTrackDelegate) {

    /**
     * Only the last range may be open (endTime null); pause closes it before setStartTime appends
     * another.
     */
    var times = arrayListOf<TimeRange>()

    var listener: OnStatusChangeTimeListener? = null

    val handler = Handler(Looper.getMainLooper())

    var timer: Timer? = null

    var updateTimeText: ((String) -> Unit)? = null

    val tag: String = "TimerDelegate"

    var detail: ActivityDetail? = null

    private var updateNextPauseTime: Long = -1L

    fun setStartTime(startTime: Long) {
        pause(System.currentTimeMillis())
        times.add(TimeRange(startTime, null))
    }

    fun updateNextPauseTime(time: Long) {
        updateNextPauseTime = time
    }

    fun destroy() {
        timer?.cancel()
        updateTimeText = null
        detail = null
        times.clear()
    }

    fun updateActiveTimeByServer(activeTime: Long) {
        detail?.activeTime = activeTime

        times.clear()
        // Clearing the ranges leaves activeTime as the whole total; a fresh range from now is
        // reopened only while a timer exists, so counting carries on.
        if (timer != null) setStartTime(System.currentTimeMillis())

        updateTimeText?.invoke(duration)
    }

    fun startTimer() {
        stopTimer()
        setStartTime(System.currentTimeMillis())
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                handler.post {
                    // True during roughly the first second after each UTC midnight, because epoch
                    // milliseconds modulo one day are then at most 1000.
                    if (System.currentTimeMillis() % (1000 * 60 * 60 * 24) <= 1000) {
                        delegate.update(true)
                    }
                    updateNextPauseTime -= 1000
                    //过一秒就将到下一个后台时间的时间减1秒
                    listener?.onStatusChangeTime(updateNextPauseTime, ActivityTrackStatus.pause)
                    updateTimeText?.invoke(duration)
                }
            }
        }, 1000, 1000)
        this.timer = timer
    }

    fun stopTimer() {
        timer?.cancel()
        handler.removeCallbacksAndMessages(null)
        this.timer = null
        pause(System.currentTimeMillis())
    }

    val duration: String
        get() {
            // Each range's duration is divided by 1000 before summing, so sub-second remainders
            // are dropped per range: durations 3,600,000 and 125,000 give 3725, printed as
            // 01:02:05; hours never wrap, so 100 hours prints 100.
            var time = times.sumOf { (it.duration / 1000) }

            time += this.detail?.activeTime ?: 0L

            val sec = time % 60
            val hour = time / 3600
            val minute = (time % 3600) / 60

            return String.format("%02d", hour) +
                    ":" + String.format("%02d", minute) +
                    ":" + String.format("%02d", sec)
        }

    fun pause(time: Long) {
        if (times.isEmpty()) return
        val ele = times.last()
        if (ele.endTime != null) return
        ele.endTime = time
    }
}
