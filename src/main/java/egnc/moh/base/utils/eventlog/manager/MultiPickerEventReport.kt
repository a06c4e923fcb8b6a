/*
 * Forwards each multi-picker message to the default log under the "multi-picker" action, carried
 * in the third map under "msg".
 */
package egnc.moh.base.utils.eventlog.manager

import com.welvolor.core.multipicker.event.IMultiPickerEventReport

class MultiPickerEventReport : IMultiPickerEventReport {
    override fun report(msg: String) {
        LogReportUtils.getInstance().addDefaultLog(
            "multi-picker",
            LinkedHashMap(),
            mutableMapOf("msg" to msg)
        )
    }
}
