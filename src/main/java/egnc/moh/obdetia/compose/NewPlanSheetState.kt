/*
 * Bottom-sheet state check that logs params as JSON, labelled showRoutinesNewPlan, when given
 * Hidden, and returns true for every state.
 */
package egnc.moh.obdetia.compose

import androidx.compose.material.ModalBottomSheetValue
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog

internal class NewPlanSheetState(
    private val params: Map<*, *>,
) : (ModalBottomSheetValue) -> Boolean {
    override fun invoke(state: ModalBottomSheetValue): Boolean {
        if (state == ModalBottomSheetValue.Hidden) {
            EvydLog.e2File("showRoutinesNewPlan", "Hidden :${GsonUtils.toJson(params)}")
        }
        return true
    }
}
