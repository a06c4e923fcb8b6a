/*
 * Bottom-sheet state-change check: logs params as JSON to file when the sheet moves to Hidden, and
 * accepts every change by returning true.
 */
package egnc.moh.obdetia.compose

import androidx.compose.material.ModalBottomSheetValue

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog

class RoutinesRewardVirtualSheetStateCallback(
    private val params: Map<*, *>,
) : ((ModalBottomSheetValue) -> Boolean) {
    override operator fun invoke(it: ModalBottomSheetValue): Boolean {
        if (it == ModalBottomSheetValue.Hidden) {
            EvydLog.e2File("showRoutinesNewPlan", "Hidden :" + GsonUtils.toJson(params))
        }
        return true
    }
}
