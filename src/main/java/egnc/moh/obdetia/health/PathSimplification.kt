/*
 * Reduces a LatLng polyline with the Ramer–Douglas–Peucker method. simplifyPath marks both end
 * points in a boolean array, and simplifyRecursive marks more points by splitting at the one
 * farthest from the chord. The marked points are then copied out in their original order.
 * Distances treat longitude as x and latitude as y on a flat plane.
 */
package egnc.moh.obdetia.health

import com.google.android.gms.maps.model.LatLng

/**
路径抽稀算法
 */
class PathSimplification private constructor() {
    /**
     * Measured in degrees, since distances are taken on raw coordinates.
     */
    private val DEFAULT_TOLERANCE = 0.00001

    companion object {
        @get:JvmName("instance")
        val instance: PathSimplification by lazy { PathSimplification() }
        @JvmStatic fun getInstance() = instance
    }

    fun simplifyPath(path: List<LatLng>): List<LatLng> {
        return simplifyPath(path, DEFAULT_TOLERANCE)
    }

    fun simplifyPath(path: List<LatLng>, tolerance: Double): List<LatLng> {
        // Two or fewer points have no interior point to drop, so the input list itself is
        // returned.
        if (path.size < 3) return path

        val first = 0
        val last = path.size - 1

        val include = BooleanArray(path.size) { false }
        include[first] = true
        include[last] = true

        simplifyRecursive(path, first, last, tolerance, include)

        val result = ArrayList<LatLng>()

        for (i in 0..last) {
            if (include[i]) {
                result.add(path[i])
            }
        }

        return result
    }

    private fun simplifyRecursive(
        path: List<LatLng>,
        first: Int,
        last: Int,
        tolerance: Double,
        include: BooleanArray
    ) {
        if (last <= first + 1) return

        val firstPoint = path[first]
        val lastPoint = path[last]

        var maxDistance = 0.0
        var index = 0

        for (i in first + 1 until last) {
            val distance = pointToLineDistance(path[i], firstPoint, lastPoint)
            if (distance > maxDistance) {
                maxDistance = distance
                index = i
            }
        }

        // For example, with (lng,lat) points (0,0),(1,1),(2,0), the middle point is 1 from the
        // chord, which is above the tolerance. It is kept, and each half, having no interior
        // point, stops.
        if (maxDistance > tolerance) {
            include[index] = true
            simplifyRecursive(path, first, index, tolerance, include)
            simplifyRecursive(path, index, last, tolerance, include)
        }
    }

    // 点到经过 lineStart、lineEnd 两点的直线的距离
    private fun pointToLineDistance(point: LatLng, lineStart: LatLng, lineEnd: LatLng): Double {
        val x = point.longitude
        val y = point.latitude
        val x1 = lineStart.longitude
        val y1 = lineStart.latitude
        val x2 = lineEnd.longitude
        val y2 = lineEnd.latitude

        val D = y2 - y1
        val C = x2 - x1

        // A zero-length chord has no direction, so measure to its single point.
        if (D == 0.0 && C == 0.0) return Math.hypot(x - x1, y - y1)

        // Perpendicular distance: the absolute cross product divided by the chord length.
        return Math.abs(x * D - y * C + x2 * y1 - y2 * x1) / Math.sqrt(Math.pow(D, 2.0) + Math.pow(C, 2.0))
    }


}
