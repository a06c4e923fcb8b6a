/*
 * Opens BiometricPromptActivity over the top activity, handing it the request's callback through a
 * shared field set before launch and the request uuid as an extra. The field holds one callback,
 * so a newer request replaces it.
 */
package egnc.moh.obdetia.scheme

import android.content.Intent
import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.obdetia.activity.BiometricPromptActivity

class BiometricAuthenticate: IHandler {

    override fun handle(request: RouteRequest): Boolean {
        val activity = ActivityUtils.getTopActivity()
        BiometricPromptActivity.result = request.result
        val intent = Intent(activity, BiometricPromptActivity::class.java)
        intent.putExtra("uuid",request.uuid)
        activity.startActivity(intent)
        return true
    }
}
