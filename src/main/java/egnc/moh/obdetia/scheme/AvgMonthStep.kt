/*
 * Fetches the average monthly step count for a scheme request and answers it once, with the data,
 * a mapped error or a timeout. A five-second Timer races the fetch callback, and the shared
 * AtomicBoolean lets only the first of them reply. The Google Fit switch picks the step source,
 * but both branches handle the result the same way.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.obdetia.health.HealthDataUtil
import egnc.moh.obdetia.health.net.HealthProvider
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class AvgMonthStep : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        // Each request gets its own Timer, and cancelling it from either side stops the pending
        // timeout and lets its thread end.
        val timer = Timer()
        val answered = AtomicBoolean(false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                // compareAndSet flips the flag only for the first caller, so nothing is sent by a
                // late fetch result after a timeout or by a timeout after a result.
                if (!answered.compareAndSet(false, true)) return
                val result = request.result as? ISchemeCallback
                result?.onError(-4, "fetch data time out")
            }
        }, TimeUnit.SECONDS.toMillis(5))

        // With the switch off, the steps come from the local HealthDataUtil. With it on, they come
        // from the fit package's HealthDataUtil of the same name.
        if (!GlobalConfigManager.googleFitSwitch()) {
            HealthDataUtil.getInstance().reportLastAVGMonthSteps { success, result ->
                timer.cancel()
                // The outcome is logged before the answered check, so a result that arrives after
                // the timeout is still reported.
                HealthProvider.getInstance().logReport(
                    mapOf(
                        "name" to "reportLastAVGMonthSteps",
                        "success" to success,
                        "result" to result
                    )
                )
                if (!answered.compareAndSet(false, true)) return@reportLastAVGMonthSteps
                if (success) {
                    val resultCallback =
                        request.result as? ISchemeCallback
                    resultCallback?.onResult(SchemeResponse(result))
                } else {
                    // Failure codes become text, e.g. -2 gives permission denied, and any other
                    // code gives an empty message. Every failure reaches the caller as error -1,
                    // while the timeout uses -4.
                    val msg = when (result) {
                        -1 -> "fetch data fail"
                        -2 -> "permission denied"
                        -3 -> "unsupported google gms"
                        else -> ""
                    }
                    val resultCallback =
                        request.result as? ISchemeCallback
                    resultCallback?.onError(-1, msg)
                }
            }
        } else {
            egnc.moh.obdetia.health.fit.HealthDataUtil.getInstance()
                .reportLastAVGMonthSteps { success, result ->
                    timer.cancel()
                    HealthProvider.getInstance().logReport(
                        mapOf(
                            "name" to "reportLastAVGMonthSteps",
                            "success" to success,
                            "result" to result
                        )
                    )
                    if (!answered.compareAndSet(false, true)) return@reportLastAVGMonthSteps
                    if (success) {
                        val resultCallback =
                            request.result as? ISchemeCallback
                        resultCallback?.onResult(SchemeResponse(result))
                    } else {
                        val msg = when (result) {
                            -1 -> "fetch data fail"
                            -2 -> "permission denied"
                            -3 -> "unsupported google gms"
                            else -> ""
                        }
                        val resultCallback =
                            request.result as? ISchemeCallback
                        resultCallback?.onError(-1, msg)
                    }
                }
        }
        return true
    }
}
