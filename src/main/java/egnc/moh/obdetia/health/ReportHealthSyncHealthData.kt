/*
 * Hands the health data control from an upload status to FitnessHealthData to sync, then logs that
 * control as JSON for debugging.
 */
package egnc.moh.obdetia.health

import com.blankj.utilcode.util.GsonUtils
import egnc.moh.obdetia.health.net.HealthProvider
import egnc.moh.obdetia.health.net.UploadStatus
import egnc.moh.obdetia.health.update.FitnessHealthData

private object ReportHealthSyncHealthData : (UploadStatus?) -> Unit {
    override fun invoke(status: UploadStatus?) {
        // A null status or a null control skips both the sync and the log.
        status?.healthDataCtrl?.let {
            FitnessHealthData.getInstance().sync(it)
            HealthProvider.getInstance().logReport(mapOf("name" to "debug-syncUploadStatus-healthDataCtrl", "from" to "syncHealthData", "healthDataCtrl" to GsonUtils.toJson(it)))
        }
    }
}
