/*
 * Starts FloatService with intent_flag 2 and no volume extra. It returns true once startService
 * returns, and false if getting the context or starting the service throws.
 */
package egnc.moh.obdetia.scheme.handler

import android.content.Intent
import android.util.Log
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.web.floatservice.FloatService

class PushRemindStopHandler : IHandler {

    override fun handle(request: RouteRequest): Boolean {
        try {
            val app = EvydEnvironment.getApp().applicationContext
            val intent = Intent(app, FloatService::class.java)
            intent.putExtra("intent_flag", 2)
            app.startService(intent)

            Log.d("PushRemindStopHandler", "handle: .......")
            return true
        } catch (e: java.lang.Exception) {
            Log.w("PushRemindStopHandler", "handle:", e)
            e.printStackTrace()
            return false
        }
    }

}
