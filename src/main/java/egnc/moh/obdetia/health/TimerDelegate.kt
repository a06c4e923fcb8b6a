/*
 * Tracks elapsed activity time as a server-supplied base in seconds plus locally timed spans, and
 * reports the total as text. startTimer opens a span and pushes the formatted total to
 * updateTimeText each second on the main thread; stopTimer closes that span.
 */
package egnc.moh.obdetia.health

import android.os.Handler
import android.os.Looper
import egnc.moh.obdetia.health.model.ActivityDetail
import java.util.Timer
import java.util.TimerTask

internal class TimerDelegate {
    var timer: Timer? = null
    var times = ArrayList<TimeRange>()
    var detail: ActivityDetail? = null
    var updateTimeText: ((String) -> Unit)? = null

    fun setStartTime(startTime: Long) {
        // Closing any open span first keeps at most one open span, and it is always the last one.
        pause(System.currentTimeMillis())
        times.add(TimeRange(starTime = startTime, endTime = null))
    }

    fun destroy() {
        timer?.cancel()
        updateTimeText = null
        detail = null
        times.clear()
    }

    fun updateActiveTimeByServer(activeTime: Long){
        detail?.activeTime = activeTime
        // The server total replaces the local spans; a running timer restarts a span from now so
        // no time is counted twice.
        times.clear()
        if (timer != null){
            setStartTime(System.currentTimeMillis())
        }
        updateTimeText?.invoke(getDuration())
    }

    fun startTimer() {
        this.stopTimer()
        this.setStartTime(System.currentTimeMillis())
        timer = Timer().also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the Timer's own thread, so the callback is posted to the
                    // main looper.
                    Handler(Looper.getMainLooper()).post {
                        updateTimeText?.invoke(getDuration())
                    }
                }
            }, 1000, 1000)
        }
    }

    fun stopTimer() {
        timer?.cancel()
        timer = null
        pause(System.currentTimeMillis())
    }

    fun getDuration(): String {
        // Each span is cut to whole seconds on its own before summing, and an open span counts up
        // to now.
        var sumTime = times.sumOf { it.getDuration() / 1000 }
        sumTime += detail?.activeTime ?: 0
        val s = sumTime % 60
        // Example: 3725 s gives 01:02:05, as hours, minutes, seconds.
        val m = (sumTime / 3600)
        val h = (sumTime % 3600) / 60
        return "${String.format("%02d", m)}:${String.format("%02d", h)}:${String.format("%02d", s)}"
    }

    fun pause(time: Long) {
        if (times.isEmpty()) return
        val current = times.last()
        if (current.endTime != null) return
        current.endTime = time
    }
}
