/*
 * Uploads health data for a start to end window, choosing between two upload paths on ReportHealth
 * by a global config switch.
 */
package egnc.moh.obdetia.health

import egnc.moh.base.compat.GlobalConfigManager

private class ReportHealthStartUploadTaskRun(
    private val health: ReportHealth,
    private val start: Long,
    private val end: Long,
    private val options: TimeTaskOptions,
) {
    suspend fun run() {
        // With the switch off, uploadData runs.
        if(!GlobalConfigManager.googleFitSwitch()){
            health.uploadData(start, end, options.data)
        }else{
            health.uploadDataFit(start, end, options.data)
        }
    }
}
