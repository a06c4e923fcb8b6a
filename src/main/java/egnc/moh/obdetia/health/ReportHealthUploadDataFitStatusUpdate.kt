/*
 * Saves a received upload status on the ReportHealth and queues its supplement upload control, if
 * any, with SupplementManager.
 */
package egnc.moh.obdetia.health

import egnc.moh.obdetia.health.net.UploadStatus
import egnc.moh.obdetia.health.supplement.SupplementManager

private class ReportHealthUploadDataFitStatusUpdate(
    private val health: ReportHealth,
) : (UploadStatus?) -> Unit {
    override fun invoke(status: UploadStatus?) {
        // A null status keeps the previous status instead of clearing it.
        health.uploadStatus = status ?: health.uploadStatus
        status?.supplementUploadCtrl?.let {
            SupplementManager.getInstance().addJob(it)
        }
    }
}
