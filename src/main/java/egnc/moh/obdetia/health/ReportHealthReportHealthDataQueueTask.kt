/*
 * Queues a timed health data report when health permission is granted; without permission it logs
 * a reportHealthData event with permission false and queues nothing.
 */
package egnc.moh.obdetia.health

import egnc.moh.base.web.manager.health.ServiceUtil
import egnc.moh.obdetia.health.net.HealthProvider
import egnc.moh.obdetia.health.net.UploadStatus
import kotlin.jvm.internal.Ref

private class ReportHealthReportHealthDataQueueTask(
    private val health: ReportHealth,
    private val lastReportTime: Ref.LongRef,
    private val response: UploadStatus,
) {
    suspend fun run() {
        if (ServiceUtil.hasHealthPermission()) {
            // The window starts at the shared last report time, read when run executes rather than
            // at construction, and ends now.
            health.taskQueque.add(TimeTaskOptions(lastReportTime.element, System.currentTimeMillis(), response))
        }  else {
            HealthProvider.getInstance().logReport(mapOf("name" to "reportHealthData", "permission" to false))
        }
    }
}
