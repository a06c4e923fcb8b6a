/*
 * Approves every bottom-sheet value change by returning true. Only the change to Hidden has an
 * effect beyond that: it logs params as JSON to the file log.
 */
package egnc.moh.obdetia.compose

import androidx.compose.material.ModalBottomSheetValue
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog

internal class DoubleVirtualSheetState(
    private val params: Map<*, *>,
) : (ModalBottomSheetValue) -> Boolean {
    override fun invoke(it: ModalBottomSheetValue): Boolean {
        when (it) {
            ModalBottomSheetValue.Hidden -> {
                EvydLog.e2File("showRoutinesNewPlan", "Hidden :" + GsonUtils.toJson(params))
            }

            else -> {}
        }
        return true
    }
}
