/*
 * Callback contract for health data reads: error messages, negative and total record lists, and
 * request counts. allMidDataCallback has an empty default body, so implementers need to supply
 * only the other four methods.
 */
package egnc.moh.base.web.manager.health

import egnc.moh.base.web.bean.HealthConnectDataBean

@JvmSuppressWildcards
interface HCLimitErrorListener {
    fun limitCallback(errorMsg: String)

    fun negativeDateCallback(negativeList: List<HealthConnectDataBean>)

    fun allMidDataCallback(
        totalList: List<HealthConnectDataBean>,
        negativeList: List<HealthConnectDataBean>,
        time: Long
    ) {
    }

    fun totalDataCallback(totalList: List<HealthConnectDataBean>)

    fun requestTimes(time: Long)
}
