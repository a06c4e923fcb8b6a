/*
 * Handles the route that opens a movement-tracking screen. If Google Mobile Services are missing,
 * it shows a toast and writes a skim log. Otherwise it reads an id from the URL-encoded JSON in
 * the "params" query field and starts FitNavigationActivity from the top activity with that id as
 * a string extra. The caller's ISchemeCallback, when present, gets code 0 on success or -1 when
 * params or id is missing.
 */
package egnc.moh.obdetia.scheme

import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.welvolor.toast.EvydToast
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.web.manager.health.ServiceUtil
import egnc.moh.obdetia.health.FitNavigationActivity
import egnc.moh.obdetia.nativeLib.R

class SportTracker() : IHandler {
    override fun handle(request: RouteRequest) : Boolean {
        // In the no-GMS path the method returns without calling the callback, so no result or
        // error reaches it.
        if (!ServiceUtil.isGMSAvailable()) {
            val context = Router.getContext()
            // When Router has no context, the hard-coded English text is shown instead of the
            // string resource.
            EvydToast.showLong(context?.let { ResourceManager.getString(it, R.string.google_service_not_available) } ?: "Google Mobile Service is not available in your device. Please check device compatibility.")
            LogReportUtils.getInstance().addSkimLog("MyHealth", "", "BNOTM Movement Tracking", "toast", "MyHealth", mapOf<String, Any>(), mapOf<String, Any>())
            return true
        }
        // A result that is not an ISchemeCallback leaves response null, and every reply below is
        // then skipped through the safe calls.
        val response = if (request.result is ISchemeCallback) request.result as ISchemeCallback else null

        val params = request.uri.queryMap
        if (params.containsKey("params")) {
            // The query value is percent-decoded before it is parsed as JSON.
            Uri.decode(params["params"]).run {
                // Gson reads untyped JSON numbers as Double, so {"id":12} yields "12.0" while
                // {"id":"12"} yields "12".
                // Text that is not JSON is answered as a missing id.
                val paramMap = runCatching { GsonUtils.fromJson(this, HashMap::class.java) }.getOrNull()
                val id = paramMap?.get("id")
                if (id != null) {
                    val activity = ActivityUtils.getTopActivity()
                    val intent = Intent(activity, FitNavigationActivity::class.java)
                    intent.putExtra("id", id.toString())
                    // The activity is started from whatever ActivityUtils reports as the top
                    // activity, not from the Router context.
                    activity.startActivity(intent)
                    response?.onResult(SchemeResponse(0))
                } else {
                    response?.onError(-1, null)
                }
            }
        } else {
            // A query with no "params" key gets the same -1 error as a missing id.
            response?.onError(-1, null)
        }
        // The method returns true on every path, including errors and the no-GMS case.
        return true
    }
}
