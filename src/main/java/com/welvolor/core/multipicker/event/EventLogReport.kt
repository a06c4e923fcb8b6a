/*
 * Forwards report messages to one delegate held in the companion object, so every instance shares
 * it; until setReport stores one, report does nothing.
 */
package com.welvolor.core.multipicker.event

class EventLogReport : IMultiPickerEventReport {

    companion object {
        @JvmStatic
        @get:JvmName("instance")
        val instance by lazy {
            EventLogReport()
        }
        @JvmStatic fun getInstance() = instance
        var report: IMultiPickerEventReport? = null

    }

    override fun report(msg: String) {
        report?.report(msg)
    }

    fun setReport(item: IMultiPickerEventReport) {
        report = item
    }
}
