/*
 * Opens NativeDialogActivity on top of the current top activity, passing the Flutter call's params
 * as intent extras, and answers the MethodChannel result when the dialog reports a tap. The reply
 * handler goes into NativeDialogActivity's static mListener, so a second call made before the
 * first dialog closes replaces the first call's handler.
 */
package egnc.moh.obdetia.scheme.dialogHandler

import android.content.Intent
import android.util.Log
import com.blankj.utilcode.util.ActivityUtils
import egnc.moh.base.config.EvydEnvWrapper
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

object DialogHandler {
    fun handle(params: Map<String, Any?>, result: MethodChannel.Result) {
        try {
            Log.d("DialogHandler", "handle start params:${params}")
            // With no top activity this answers result with an error and returns, so the Flutter
            // call still gets a reply.
            val activity = ActivityUtils.getTopActivity() ?: run {
                result.error("DialogHandler", "no top activity", null)
                return
            }
            val intent = Intent(activity, NativeDialogActivity::class.java)
            // NativeDialogActivity reads type, icon, title, subTitle, content and btnText from
            // these extras as strings.
            intent.putExtras(BundleUtils.jsonToBundle(JSONObject(params)))
            // The listener is set before startActivity so that it already exists when the user
            // taps. It carries the map built in closeDialog, such as {"onTap": "confirm"}.
            NativeDialogActivity.mListener = object : OnDialogFinishListener {
                override fun onFinish(params: Map<String, String>) {
                    result.success(params)
                }
            }
            activity.startActivity(intent)
            Log.d("DialogHandler", "handle startActivity params:${params}")
        } catch (e: Exception) {
            // Any exception thrown here, including from the JSONObject or Bundle conversion, is
            // answered as an error. The stack trace is printed only outside production.
            if(!EvydEnvWrapper.isProd()) {
                e.printStackTrace()
            }
            result.error("DialogHandler", e.message, null)
        }
    }
}
