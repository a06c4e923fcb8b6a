/*
 * Sends analytics events for the tracker page through the LogReportUtils singleton, stamping every
 * event with the fixed page name, page id and module id below and empty extra maps, so callers
 * pass only an element name or a stay time.
 */
package com.welvolor.core.mobile.android.health.activity

import egnc.moh.base.utils.eventlog.manager.LogReportUtils

object TrackLogReport {

    val pageName: String = "time tracker page"
    val pageId: String = "pa_time_tracker"
    val moduleId: String = "Physical activity"

    fun logSkim() {
        LogReportUtils.getInstance().addSkimLog(
            pageName, "", pageId, "", moduleId, HashMap(), HashMap()
        )
    }

    fun logStay(stay: Long) {
        LogReportUtils.getInstance()
            .addStayLog(pageName, stay, pageId, "", moduleId, HashMap(), HashMap())
    }

    fun display(dom: String) {
        LogReportUtils.getInstance()
            .addDisplayLog(pageName, pageId, dom, moduleId, HashMap(), HashMap())
    }

    /**
     * Argument order differs from display: here the element name comes before the module and page
     * ids.
     */
    fun click(dom: String) {
        LogReportUtils.getInstance()
            .addClickLog(pageName, dom, moduleId, pageId, "", HashMap(), HashMap())
    }

}
