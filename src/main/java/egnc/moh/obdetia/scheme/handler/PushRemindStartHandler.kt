/*
 * Starts FloatService with intent_flag 1 and a volume read from the request's JSON params. Any
 * exception while parsing or starting the service is logged, and the handler then returns false.
 */
package egnc.moh.obdetia.scheme.handler

import android.content.Intent
import android.util.Log
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.web.floatservice.FloatService

class PushRemindStartHandler : IHandler {

    override fun handle(request: RouteRequest): Boolean {
        try {
            val app = EvydEnvironment.getApp().applicationContext
            val intent = Intent(app, FloatService::class.java)
            intent.putExtra("intent_flag", 1)
            intent.putExtra("intent_volume", parserVolume(request.uri.queryMap))
            app.startService(intent)

            Log.d("PushRemindStartHandler", "handle: .......")
            return true
        } catch (e: java.lang.Exception) {
            Log.w("PushRemindStartHandler", "handle:", e)
            e.printStackTrace()
            return false
        }
    }

    /**
     * Gson maps JSON numbers to Double in an untyped Map. So {"sound":{"volume":75}} yields 75.0
     * and returns 75, and 0.8 truncates to 0. Anything that does not match returns 0, such as a
     * missing sound or volume key or a non-numeric value.
     */
    private fun parserVolume(queryMap: Map<String, String>): Int {
        val parser = GsonUtils.fromJson(queryMap["params"], Map::class.java)
        if (parser != null) {
            parser["sound"]?.let {
                if (it is Map<*, *>) {
                    if (it.containsKey("volume")) {
                        val volume = it["volume"]
                        if (volume is Double) {
                            return volume.toInt()
                        }
                    }
                }
            }
        }
        return 0

    }
}
