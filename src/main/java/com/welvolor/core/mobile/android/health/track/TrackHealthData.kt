/*
 * Reads a health sample for a time window and returns it as a map of steps, calories and
 * heartRate, for track managers built on TrackLocationManager.
 */
package com.welvolor.core.mobile.android.health.track

import com.welvolor.core.mobile.android.health.GoogleHealth
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.sync.google.GoogleSampleDataSync
import com.google.gson.Gson
import egnc.moh.base.utils.ExceptionUtils

abstract class TrackHealthData(locationCenter: LocationCenter, delayInit: Long, period: Long) : TrackLocationManager(locationCenter, delayInit, period) {

    suspend fun readHealthData(startTime: Long, endTime: Long): Map<String, Any> {
        // Without GMS or health permission the result is an empty map, not an error.
        if (!GoogleHealth.isGMSAvailable() || !GoogleHealth.hasHealthPermission()) {
            return mapOf()
        }
        val healthData = mutableMapOf<String, Any>()
        try {
            val sample = GoogleSampleDataSync().syncSample(startTime, endTime, 10)
            HealthConfig.logE(tag, "sample --> ${Gson().toJson(sample)}")
            sample.data?.steps?.let { healthData["steps"] = it }
            sample.data?.calories?.let { healthData["calories"] = it }
            // A heart rate of zero or below is left out of the map.
            sample.data?.heartRate?.let { if (it > 0) healthData["heartRate"] = it }
        } catch (ex: Exception) {
            HealthConfig.logE(tag, " upload ---> 8 ---2")
            HealthConfig.logE(tag, ExceptionUtils.convert(ex))
        }

        HealthConfig.logE(tag, "sample --> result: ${Gson().toJson(healthData)}")
        return healthData
    }
}
