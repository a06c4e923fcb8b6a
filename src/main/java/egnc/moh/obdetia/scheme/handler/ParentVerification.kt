/*
 * Handles a parent verification request. It navigates with ARouter to the verification page,
 * passing navTitle and tips from the "params" JSON, then waits on the "Parent_Verification"
 * LiveEventBus channel for a Boolean. The first value received answers the request's callback with
 * status 1 for true or 0 for false, and the observer then removes itself. An exception thrown
 * while parsing or navigating answers status 0 at once instead.
 */
package egnc.moh.obdetia.scheme.handler

import android.annotation.SuppressLint
import androidx.lifecycle.Observer
import com.alibaba.android.arouter.launcher.ARouter
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Result
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject

/**
 * Opens the parent verification page and reports its result back to the caller.
 */
class ParentVerification : IHandler {

    companion object {
        const val LOG_TAG = "ParentVerification"
        const val ParentVerificationBus = "Parent_Verification"
    }

    override fun handle(request: RouteRequest): Boolean {
        var params = request.uri.queryMap["params"]
        // Missing params become "{}", so both navTitle and tips come out as empty strings and the
        // page still opens.
        if (params == null) {
            params = "{}"
        }
        EvydLog.d(LOG_TAG, "params:$params")

        try {
            val jsonObj = JSONObject(params as String?)

            val navTitle = jsonObj.optString("navTitle") ?: ""
            val tips = jsonObj.optString("tips") ?: ""

            openParentVerification(navTitle, tips)
            EvydLog.d(LOG_TAG, "navTitle:$navTitle, tips:$tips")
            registerLiveEventBus(request.result)
        }catch (t: Throwable) {
            // Any Throwable is caught here, including malformed JSON. The caller receives a normal
            // result with status 0 rather than an error.
            EvydLog.e(LOG_TAG, "exception", t)
            t.printStackTrace()
            (request.result as? ISchemeCallback)?.onResult(
                SchemeResponse(
                    mapOf<String,Any>("status" to 0)
                )
            )
        }
        return true
    }



    @SuppressLint("NullSafeMutableLiveData", "CheckResult")
    private fun registerLiveEventBus(result: Result?) {
        // observeForever is not tied to any lifecycle, so this observer stays registered until it
        // removes itself in onChanged. Each handled request adds one such observer.
        val observer = object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                EvydLog.d(LOG_TAG, "ParentVerificationBus收到消息,verifyResult为$value")
                // The observer removes itself before answering, so each request gets exactly one
                // result from the first value it receives.
                LiveEventBus.get(ParentVerificationBus, Boolean::class.java).removeObserver(this)
                if (value) {
                    (result as ISchemeCallback).onResult(
                        SchemeResponse(
                            mapOf<String,Any>("status" to 1)
                        )
                    )
                } else {
                    (result as ISchemeCallback).onResult(
                        SchemeResponse(
                            mapOf<String,Any>("status" to 0)
                        )
                    )
                }
            }
        }
        LiveEventBus.get(ParentVerificationBus, Boolean::class.java)
            .observeForever(observer)
    }


    private fun openParentVerification(navTitle: String, tips: String) {
        ARouter.getInstance()
            .build("/main/newborn/parent/verify")
            .withString("page_from", "h5_re_auth")
            .withString("navTitle", navTitle)
            .withString("tips", tips)
            .navigation()
    }
}
