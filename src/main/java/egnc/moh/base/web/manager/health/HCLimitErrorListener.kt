package egnc.moh.base.web.manager.health

import egnc.moh.base.web.bean.HealthConnectDataBean

/**
 * Receives Health Connect read results. allMidDataCallback has an empty default, so implementers
 * may skip it.
 */
interface HCLimitErrorListener {
    fun limitCallback(errorMsg: String)

    fun negativeDateCallback(negativeList: MutableList<HealthConnectDataBean>)

    fun allMidDataCallback(
        totalList: MutableList<HealthConnectDataBean>,
        negativeList: MutableList<HealthConnectDataBean>,
        time: Long
    ) {
    }

    fun totalDataCallback(totalList: MutableList<HealthConnectDataBean>)

    fun requestTimes(time: Long)
}
