/*
 * Groups two compile-time string labels for log-report actions.
 */
package com.welvolor.core

object TRTCConstants {
    const val LOG_REPORT_ACTION_DTX = "DTX_Video"
    const val LOG_REPORT_ACTION_VC = "VC_Video"
}
