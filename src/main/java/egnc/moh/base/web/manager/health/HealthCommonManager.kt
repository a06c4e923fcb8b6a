/*
 * Static helpers for health data logging. One returns a fixed flag telling callers whether to
 * merge tracking while reading. The other serializes the total and negative record lists to JSON
 * with one shared Gson instance and sends them, together with the request count, as a single
 * getHCData event.
 */
package egnc.moh.base.web.manager.health

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import egnc.moh.base.config.Constants
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.web.bean.HealthConnectDataBean

class HealthCommonManager {

    companion object{

        private const val IS_MERGE_HC_EVENT_TRACKING_WHEN_READ=true

        private val gson = Gson()

        @JvmStatic
        fun hcAllMidDataLogReport(
            callHealthConnectMethodName: String,
            healthConnectMethodName: String,
            totalList: List<HealthConnectDataBean>,
            negativeList: List<HealthConnectDataBean>,
            time: Long
        ) {

            // A serialization failure does not stop the report; the field becomes "error=>"
            // followed by the exception message.
            val totalResult = try {
                val type = object : TypeToken<List<HealthConnectDataBean>>() {}.type
                gson.toJson(totalList, type)
            } catch (e: Exception) {
                "error=>${e.message}"
            }
            val negativeResult = try {
                val type = object : TypeToken<List<HealthConnectDataBean>>() {}.type
                gson.toJson(negativeList, type)
            } catch (e: Exception) {
                "error=>${e.message}"
            }

            // Both lists and the count go into one event; for example, time 3 is logged as the
            // fixed label followed by =>3.
            LogReportUtils.getInstance().addDefaultLog(
                "getHCData", "native", mutableMapOf(
                    Constants.KEY_CALL_HEALTH_CONNECT_METHOD to callHealthConnectMethodName,
                    Constants.KEY_HEALTH_CONNECT_EVENT_NAME to "allMidDataCallback",
                    Constants.KEY_HEALTH_CONNECT_METHOD to healthConnectMethodName,
                    Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT to totalResult,
                    Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT to negativeResult,
                    Constants.KEY_HEALTH_CONNECT_REQUEST_TIMES to "请求次数=>$time",
                ), mapOf<String, Any>()
            )
        }

        @JvmStatic
        fun isMergeHCEventTrackingWhenRead(): Boolean {
            // Always returns true, because it returns a compile-time constant.
            return IS_MERGE_HC_EVENT_TRACKING_WHEN_READ
        }
    }
}
