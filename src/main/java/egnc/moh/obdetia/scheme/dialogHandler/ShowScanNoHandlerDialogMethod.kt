/*
 * Opens ScanNoResultDialogActivity on top of the current top activity and answers the
 * MethodChannel result with the tapped button, either {"onTap": "close"} or {"onTap": "again"}.
 * Only the title, subTitle, close and again params are forwarded. Errors and the missing-activity
 * case are answered through result.error.
 */
package egnc.moh.obdetia.scheme.dialogHandler

import android.content.Intent
import android.util.Log
import com.blankj.utilcode.util.ActivityUtils
import egnc.moh.base.config.EvydEnvWrapper
import io.flutter.plugin.common.MethodChannel

object ShowScanNoHandlerDialogMethod {

    fun handle(params: Map<String, Any?>, result: MethodChannel.Result) {
        try {
            Log.d("ShowScanNoHDM", "handle start params:${params}")
            // With no top activity this answers result with an error and returns.
            val activity = ActivityUtils.getTopActivity() ?: run {
                result.error("NO_ACTIVITY", "No top activity", null)
                return
            }
            val intent = Intent(activity, ScanNoResultDialogActivity::class.java)
            // A missing param produces a null extra, so the activity falls back to its default
            // text. A non-string value is passed as its toString form.
            intent.putExtra("title", params["title"]?.toString())
            intent.putExtra("subTitle", params["subTitle"]?.toString())
            intent.putExtra("close", params["close"]?.toString())
            intent.putExtra("again", params["again"]?.toString())
            // The listener is set before startActivity so that it exists when a button is tapped.
            // Setting it also replaces any handler from an earlier call that has not finished.
            ScanNoResultDialogActivity.dialogFinishListener = object : OnDialogFinishListener {
                override fun onFinish(params: Map<String, String>) {
                    result.success(params)
                }
            }
            activity.startActivity(intent)
            Log.d("ShowScanNoHDM", "handle startActivity params:${params}")
        } catch (e: Exception) {
            // Any exception is reported as an error under the code "ShowScanNoHDM". The stack
            // trace is printed only outside production.
            if(!EvydEnvWrapper.isProd()) {
                e.printStackTrace()
            }
            result.error("ShowScanNoHDM", e.message, null)
        }
    }
}
