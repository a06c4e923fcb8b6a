package egnc.moh.obdetia.health

import com.welvolor.log.EvydLog
import egnc.moh.obdetia.health.model.ActivityTrace
import egnc.moh.obdetia.health.net.UploadStatus

/**
 * Filter predicate over activity traces that logs each comparison to file before deciding.
 */
private class ReportHealthUploadDataFitTraceFilter(
    private val health: ReportHealth,
    private val historyParams: UploadStatus?,
) : (ActivityTrace) -> Boolean {
    override fun invoke(it: ActivityTrace): Boolean {
        EvydLog.d2File(health.tag, "${it.startTs} - ${historyParams?.lastActivityTs}")
        // Only entries older than the last reported activity match; a missing timestamp never matches
        val startTs = it.startTs
        val lastActivityTs = historyParams?.lastActivityTs
        // Strict comparison, e.g. startTs 100 against lastActivityTs 200 matches, but 200 against
        // 200 does not.
        return startTs != null && lastActivityTs != null && startTs < lastActivityTs
    }
}
