/*
 * Holds two private helpers over time ranges. One tests whether two ranges overlap, with touching
 * ends not counting. The other merges overlapping TimeFragments, repeating passes until a pass
 * makes no merge.
 */
package egnc.moh.obdetia.health

class FitSessionManager {
    private val TAG = "FitSessionManager"

    /**
     * Ends that only touch do not count as overlap: [10, 20] against [20, 30] returns false, while
     * [10, 21] against [20, 30] returns true.
     */
    private fun isValidTimeRange(startTime: Long, endTime: Long, dstStartTime: Long, dstEndTime: Long): Boolean {
        if (endTime <= dstStartTime) {
            return false
        } else if (startTime >= dstEndTime) {
            return false
        }
        return true
    }

    /**
     * Expects fragments sorted by startTime. For [0, 10], [5, 15], [12, 20]: the second replaces
     * the first with [0, 15], the third then gives [0, 20], and the repeat pass returns [0, 20]
     * unchanged.
     */
    private fun doOverlapTimeRange(list: List<TimeFragment>): List<TimeFragment> {
        val checked = ArrayList<TimeFragment>()
        var isNeedMerge = false
        list.forEach {
            if (checked.isEmpty()) {
                checked.add(it)
            } else {
                val last = checked.last()
                if (it.startTime >= last.endTime) {
                    checked.add(it)
                } else if (last.startTime <= it.startTime && last.endTime >= it.endTime) {
                    // fully contained in the last fragment, nothing to add
                } else {
                    checked.removeLast()
                    checked.add(TimeFragment(last.startTime, it.endTime))
                    isNeedMerge = true
                }
            }
        }
        return if (isNeedMerge) {
            doOverlapTimeRange(checked)
        } else {
            checked
        }
    }
}
