/*
 * Base activity that reports analytics for the time tracker page. It sends a view log on each
 * resume, a stay log with the elapsed time on each pause, and click or display logs when its
 * helpers are called. Every log carries the intent's source and record id extras, which are null
 * when the launching intent omitted them. Subclasses call the log helpers from their own handlers.
 */
package com.welvolor.core.mobile.android.health.newtrack

import android.os.Bundle
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import java.util.Calendar

internal open class NewTrackLogActivity : NewTrackBaseActivity(){

    private var visitDate = Calendar.getInstance().timeInMillis

    val pageId = "pa_time_tracker"
    val pageName = "time tracker page"

    val moduleName: String = "Routines"



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Reset on each resume so the pause log measures only this visit; for example, a resume at
        // 10000 ms and a pause at 25000 ms gives 15000.
        visitDate = Calendar.getInstance().timeInMillis
        // The previous current page becomes the last page before this page claims current, so the
        // order of these two lines matters.
        LogReportUtils.getInstance().lastPageId = LogReportUtils.getInstance().currentPageId
        LogReportUtils.getInstance().currentPageId = pageId

        LogReportUtils.getInstance().addSkimLog(pageName,
            LogReportUtils.getInstance().lastPageId,
            pageId,
            "",
            moduleName,
            mapOf(),
            mapOf("source" to getSource(), "id" to getId()))
    }

    fun getId() = intent.getStringExtra("RECORD_ID")

    fun getSource() = intent.getStringExtra(KeySource)

    override fun onPause() {
        super.onPause()
        val currentDate = Calendar.getInstance().timeInMillis
        val duration = (currentDate - visitDate)
        LogReportUtils.getInstance().addStayLog(pageName,
            duration,
            pageId,
            "",
            moduleName,
            mapOf(),
            mapOf("source" to getSource(), "id" to getId()))
    }

    fun logBackAction() {
        logClickAction("back")
    }
    fun logPauseAction() {
        logClickAction("pause")
    }
    fun logResumeAction() {
        logClickAction("resume")
    }

    fun logClickAction(action:String) {
        LogReportUtils.getInstance().addClickLog(pageName,
            action,
            pageId,
            "",
            mapOf(),
            mapOf("source" to getSource(), "id" to getId()))
    }

    fun logDisplay(action:String) {
        LogReportUtils.getInstance()
            .addDefaultLog(action, mapOf("pageType" to "",
                "cTitle" to action,
                "pageid" to pageId,
                "moduleId" to moduleName,
                "pageName" to pageName,
                "pageId" to pageId,
                "path" to pageName),mapOf("moduleId" to moduleName, "pageName" to pageName));
    }

    companion object {
        /**
         * Intent extra key read by getSource.
         */
        const val KeySource: String = "Source"
    }
}
