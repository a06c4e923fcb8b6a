/*
 * Logs the request through LogReportUtils, then makes the same ReportHealth reportHealthData call
 * as HealthSync. Unlike HealthSync it never answers the request's callback, though handle still
 * returns true.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest

import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.obdetia.health.ReportHealth

/**
 * FileName: HealthSyncGlobalData
 * Description: 同步上传一次基础数据
 */
class HealthSyncGlobalData : IHandler {

    override fun handle(request: RouteRequest): Boolean {
        LogReportUtils.getInstance().addDefaultLog("HealthSyncGlobalData", emptyMap<String, Any>(), emptyMap<String, Any>())
        ReportHealth.getInstance().reportHealthData()
        return true
    }
}
