/*
 * Simplifies a path of map coordinates with the Douglas–Peucker method, dropping points that lie
 * close to the straight line between the points kept around them. Callers get the one shared
 * instance through getInstance() and call either simplifyPath overload. The short overload uses
 * the fixed default tolerance. The long one marks the two ends as kept, then has simplifyRecursive
 * mark the farthest interior points of ever smaller spans. It returns the marked points in their
 * original order. Distances come from pointToLineDistance and treat longitude and latitude as flat
 * x and y, so the tolerance is in degrees.
 */
package com.welvolor.core.mobile.android.health.util

import com.google.android.gms.maps.model.LatLng

class PathSimplification private constructor() {

    /**
     * Compared against planar distances measured in degrees, not metres.
     */
    private val DEFAULT_TOLERANCE = 0.00001 // 可调节的容差参数

    companion object {
        /**
         * The lazy delegate creates the single instance on first access, synchronized by default,
         * and the private constructor leaves getInstance() as the only way to get one.
         */
        @get:JvmName("instance")
        private val instance: PathSimplification by lazy { PathSimplification() }

        fun getInstance(): PathSimplification = instance
    }

    /**
     * 对给定的路径进行简化
     *
     * @param path      路径点列表
     * @return 简化后的路径点列表
     */
    fun simplifyPath(path: List<LatLng>): List<LatLng> {
        return simplifyPath(path, DEFAULT_TOLERANCE)
    }

    /**
     * 对给定的路径进行简化
     *
     * @param path      路径点列表
     * @param tolerance 容差参数，用于控制简化的程度
     * @return 简化后的路径点列表
     */
    fun simplifyPath(path: List<LatLng>, tolerance: Double): List<LatLng> {
        // Returns the caller's own list, not a copy, when there is nothing to drop.
        if (path.size < 3) {
            return path // 如果路径点小于3，无需简化
        }

        val keepFlags = BooleanArray(path.size)
        val lastIndex = path.size - 1

        // 起点和终点始终保留
        keepFlags[0] = true
        keepFlags[lastIndex] = true

        // Only fills keepFlags; the result list is then built from the flags in index order.
        simplifyRecursive(path, 0, lastIndex, tolerance, keepFlags)

        val simplifiedPath = ArrayList<LatLng>()
        for (i in 0..lastIndex) {
            if (keepFlags[i]) {
                simplifiedPath.add(path[i])
            }
        }

        return simplifiedPath
    }

    /**
     * 递归地简化路径
     *
     * @param path      路径点列表
     * @param start     起始点的索引
     * @param end       结束点的索引
     * @param tolerance 容差参数，用于控制简化的程度
     * @param keepFlags 标记哪些点需要保留的数组
     */
    private fun simplifyRecursive(
        path: List<LatLng>,
        start: Int,
        end: Int,
        tolerance: Double,
        keepFlags: BooleanArray
    ) {
        // Adjacent indexes enclose no interior point to test.
        if (end <= start + 1) {
            return
        }

        val startPoint = path[start]
        val endPoint = path[end]

        var maxDistance = 0.0
        var maxDistanceIndex = 0

        // 找到距离直线路径最远的点
        for (i in start + 1 until end) {
            val distance = pointToLineDistance(path[i], startPoint, endPoint)
            // The strict comparison keeps the earliest index when distances tie.
            if (distance > maxDistance) {
                maxDistance = distance
                maxDistanceIndex = i
            }
        }

        // 如果最远距离大于容差参数，则分割路径并递归地简化两个子路径
        if (maxDistance > tolerance) {
            keepFlags[maxDistanceIndex] = true

            simplifyRecursive(path, start, maxDistanceIndex, tolerance, keepFlags)
            // The split point ends the first half and starts the second, so it is shared by both
            // spans.
            simplifyRecursive(path, maxDistanceIndex, end, tolerance, keepFlags)
        }
    }

    /**
     * 计算点到直线的垂直距离
     *
     * @param point     待计算的点
     * @param lineStart 直线的起始点
     * @param lineEnd   直线的结束点
     * @return 点到直线的垂直距离
     */
    private fun pointToLineDistance(
        point: LatLng,
        lineStart: LatLng,
        lineEnd: LatLng
    ): Double {
        val x = point.longitude
        val y = point.latitude
        val x1 = lineStart.longitude
        val y1 = lineStart.latitude
        val x2 = lineEnd.longitude
        val y2 = lineEnd.latitude

        val A = y2 - y1
        val B = x2 - x1
        // Start and end coincide, for example on a closed loop, so the distance to that single
        // point is used.
        if (A == 0.0 && B == 0.0) return Math.hypot(x - x1, y - y1)
        val C = x * A - y * B + x2 * y1 - y2 * x1

        // Example: a line from (lon 0, lat 0) to (lon 2, lat 0) gives A=0 and B=2; the point (lon
        // 1, lat 1) gives C=-2, so the distance is 2/2 = 1.
        return Math.abs(C) / Math.sqrt(Math.pow(A, 2.0) + Math.pow(B, 2.0))
    }
}
