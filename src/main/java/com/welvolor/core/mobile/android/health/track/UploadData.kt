/*
 * Holds the state of one tracked activity between uploads: location points grouped into lines, the
 * distance covered since the last report, the distance currently being reported, and report
 * timestamps. Distance moves from distance into distanceDela when an upload starts, then is
 * dropped or flows back depending on the result; the distance methods lock on the instance.
 */
package com.welvolor.core.mobile.android.health.track

import android.location.Location
import kotlin.collections.ArrayList

/**
 * 上传的道路数据信息源
 * 1. 上报的位置数据
 * 2. 和ACtivity 距离
 * 3. 时间
 */
class UploadData {
    // 自上次取出上报以来累计的距离，取出上报时清空为0
    var distance: Double = 0.0
    // 正在上报的距离缓存，上报未成功时回退到 distance
    var distanceDela: Double = 0.0
    /**
     * Time of the last report the server accepted; 0 or less makes the next upload start from
     * startTime.
     */
    var lastDeviceReport: Long = 0
    var startTime: Long = 0
    var endTime: Long = 0
    var calories: Long = 0
    var speed: Double? = null

    /**
     * key: currentTimeMillis 位置信息
     */
    var lines: ArrayList<ArrayList<Pair<Long, Location>>> = arrayListOf()

    //开启新的 line
    fun newLine() {
        lines.add(arrayListOf())
    }

    /**
     * 获取显示的距离
     * 如果 lines 为空 或没有位置信息，则返回 null
     */
    fun getDisplayDistance(): Double? {
        synchronized(this) {
            if (lines.isEmpty() || getLastLocation() == null) {
                return null
            }
            // Example: 120 m in flight plus 30 m added since gives 150, so the display does not
            // drop while an upload is pending.
            return distance + distanceDela
        }
    }

    /**
     * 获取需要上传的距离
     * 并将 distance 设置为0
     */
    fun getDistanceToUpload(): Double {
        synchronized(this) {
            val dis = distance.toDouble()
            // 需要上传的数据源
            distanceDela = distance
            distance = 0.0
            return dis
        }
    }

    /**
     * 提交数据未成功的时候，把本次缓存的数据回退到distance中
     */
    fun resetCacheDistance() {
        synchronized(this) {
            // Example: 120 pending and 30 new become distance 150 and pending 0, so the next
            // upload sends 150.
            distance = distance + distanceDela
            distanceDela = 0.0
        }
    }

    fun clearDistanceCache() {
        synchronized(this) {
            // Called after a successful upload, dropping the reported distance for good.
            distanceDela = 0.0
        }
    }

    /**
     * 增加实时位置
     */
    fun addLocation(location: Location) {
        if (lines.isEmpty()) {
            newLine()
        }
        synchronized(this) {
            // The first point adds nothing; each later point adds the straight-line distance from
            // the previous point, even across a new line, since getLastLocation skips empty lines.
            getLastLocation()?.let {
                // 距离增加
                distance = distance + it.distanceTo(location).toDouble()
            }
        }
        lines.last().add(Pair(System.currentTimeMillis(), location))
    }

    /**
     * 获取需要上传的位置信息
     * lastLocation
     */
    fun getUploadLocation(): List<Any> {
        if (lines.isEmpty()) {
            return emptyList()
        }
        val last = lines.last()
        if (last.isEmpty()) {
            return emptyList()
        }
        val endPoint = last.last()
        // Only the newest point of the last line is sent, as longitude, latitude and capture time;
        // an empty last line sends nothing even when earlier lines have points.
        return listOf(arrayOf(endPoint.second.longitude, endPoint.second.latitude, endPoint.first))
    }

    fun getLastLocation(): Location? {
        if (lines.isEmpty()) {
            return null
        }
        // Searches lines from newest to oldest and returns the last point of the first non-empty
        // one.
        lines.reversed().forEach { line ->
            if (line.isNotEmpty()) {
                return line.last().second
            }
        }
        return null
    }
}
