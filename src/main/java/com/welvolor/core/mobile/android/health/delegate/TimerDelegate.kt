/*
 * Keeps the activity's elapsed-time display running. A java.util.Timer ticks each second and hands
 * off to a main-looper Handler. The Handler refreshes the text, counts down the next pause time
 * and triggers a server update near midnight. Active time is the server's detail.activeTime plus
 * the local TimeRange list: startTimer opens a range, and stopTimer or pause closes the open one.
 */
package com.welvolor.core.mobile.android.health.delegate

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.welvolor.core.mobile.android.health.model.ActivityDetail
import com.welvolor.core.mobile.android.health.model.ActivityTrackStatus
import com.welvolor.core.mobile.android.health.track.OnStatusChangeTimeListener
import java.util.Timer
import java.util.TimerTask

private const val MSG_UPDATE_TIME = 0x1001

/**
 * 处理活动时Timer相关逻辑
 */
internal class TimerDelegate(val delegate: TrackDelegate) {

    val tag: String = "TimerDelegate"

    var listener: OnStatusChangeTimeListener? = null
    var times =ArrayList<TimeRange>()
    var detail: ActivityDetail? = null
    var updateTimeText: ((time: String) -> Unit)? = null
    var timer: Timer? = null

    private var updateNextPauseTime: Long = -1


    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Milliseconds since midnight UTC; a tick landing in the first second of the UTC day
            // calls update(true).
            val deltaTime = System.currentTimeMillis() % (24 * 60 * 60 * 1000)
            if (deltaTime <= 1000) {
                //需要触发服务器，更新时间
                delegate.update(true)
            }
            // Counts down by 1000 per tick, so the value set through updateNextPauseTime is
            // treated as milliseconds.
            updateNextPauseTime -= 1000
            listener?.onStatusChangeTime(updateNextPauseTime, ActivityTrackStatus.pause)
            updateTimeText?.invoke(getDuration())
        }
    }

    fun setStartTime(startTime: Long) {
        pause(System.currentTimeMillis())
        times.add(TimeRange(startTime))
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
        // Local ranges are dropped because the server value now covers them; if the timer is
        // running, a fresh range starts counting from now.
        times.clear()
        if (timer != null) {
            //重新赋值开始时间
            setStartTime(System.currentTimeMillis())
        }

        updateTimeText?.invoke(getDuration())
    }

    fun startTimer() {
        stopTimer()
        setStartTime(System.currentTimeMillis())
        this.timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // The Timer runs on a background thread, so each tick is moved to the main
                    // looper before the handler touches the listener and text.
                    handler.post {
                        handler.sendEmptyMessage(MSG_UPDATE_TIME)
                    }
                }
            }, 1000, 1000)
        }
    }

    fun stopTimer() {
        timer?.cancel()
        handler.removeCallbacksAndMessages(null)
        timer = null
        pause(System.currentTimeMillis())
    }

    fun getDuration(): String {
        //转成时间
        var activeTime = 0L
        times.forEach {
            // Each range is cut to whole seconds before summing, and server activeTime is added
            // unchanged; for example, a total of 3725 gives hours 1, minutes 2 and seconds 5,
            // shown as 01:02:05.
            activeTime += (it.getDuration() / 1000)
        }
        detail?.activeTime?.let {
            activeTime += it
        }
        val second = activeTime % 60
        val hours = activeTime / 3600
        val minutes = (activeTime % 3600) / 60
        return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format(
            "%02d",
            second
        )
    }

    fun pause(time: Long) {
        if (times.isEmpty()) {
            return
        }
        val currentTime = times.last()
        if (currentTime.endTime != null) {
            //已经被pause
            return
        }

        currentTime.endTime = time
    }


}
