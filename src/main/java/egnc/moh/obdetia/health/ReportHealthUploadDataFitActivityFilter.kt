package egnc.moh.obdetia.health

import com.welvolor.log.EvydLog
import egnc.moh.obdetia.health.model.ActivityData
import egnc.moh.obdetia.health.net.UploadStatus

/**
 * Filter predicate over activity data that logs each comparison to file before deciding.
 */
private class ReportHealthUploadDataFitActivityFilter(
    private val health: ReportHealth,
    private val historyParams: UploadStatus?,
) : (ActivityData) -> Boolean {
    override fun invoke(it: ActivityData): Boolean {
        EvydLog.d2File(health.tag, "${it.startTs} - ${historyParams?.lastActivityTs}")
        // Only entries older than the last reported activity match; a missing timestamp never matches
        val startTs = it.startTs
        val lastActivityTs = historyParams?.lastActivityTs
        // Strict comparison, e.g. startTs 100 against lastActivityTs 200 matches, but 200 against
        // 200 does not.
        return startTs != null && lastActivityTs != null && startTs < lastActivityTs
    }
}
