/*
 * Opens the system location settings screen from the application context, falling back to the
 * general settings screen, and sends no reply to the request's callback.
 */
package egnc.moh.obdetia.scheme

import android.app.Application
import android.content.Intent
import android.provider.Settings

import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest

import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.eventlog.manager.LogReportUtils

/**
 * 跳转到系统定位页面
 */
class HealthSystemLocationPage : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        LogReportUtils.getInstance().addDefaultLog("HealthSystemLocationPage", emptyMap<String, Any>(), emptyMap<String, Any>())
        val context: Application = EvydEnvironment.getApp()
        try {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            // The application context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            val intent = Intent(Settings.ACTION_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        return true
    }

}
