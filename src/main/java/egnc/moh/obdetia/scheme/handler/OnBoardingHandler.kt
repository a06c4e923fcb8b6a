/*
 * Stores the onboarding finished flag from a scheme request by passing the "isFinished" value in
 * the "params" JSON to OnBoardingManager's cacheStatus. Missing params leave the cached status
 * untouched, and the request is always reported as handled.
 */
package egnc.moh.obdetia.scheme.handler

import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.obdetia.scheme.OnBoardingManager
import org.json.JSONException
import org.json.JSONObject

class OnBoardingHandler : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        val params = request.uri.queryMap["params"] as String?
        EvydLog.d("OnBoardingHandler", "handle()------>params:$params")
        if (null != params) {
            // optBoolean gives false when "isFinished" is absent. Malformed JSON is treated like
            // missing params.
            val isFinished = try { JSONObject(params as String?).optBoolean("isFinished") } catch (e: JSONException) { return true }
            EvydLog.d("OnBoardingHandler", "handle()------>isFinished:$isFinished")
            // For example, {"isFinished":true} caches true, while {} caches false.
            OnBoardingManager.getInstance()
                .cacheStatus(isFinished)
        }
        return true
    }
}
