/*
 * Runs JavaScript strings in a WebView. Each script is logged locally and reported as a
 * "nativeCallback" event before it is evaluated, and any result is dropped because no callback is
 * passed.
 */
package egnc.moh.base.web.scheme

import android.webkit.WebView
import com.blankj.utilcode.util.LogUtils
import egnc.moh.base.utils.eventlog.manager.LogReportUtils

open class JSExecutor(open val webView: WebView) : IJSExecutor {

    override fun execute(js: String) {
        LogUtils.i("executing js = $js")
        LogReportUtils.getInstance().addDefaultLog("nativeCallback", emptyMap(), mapOf("js" to js))
        webView.evaluateJavascript(js, null)
    }
}
