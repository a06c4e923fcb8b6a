/*
 * Opens a URL for EvydEnvironment's web-view hook. A null or blank URL does nothing. When options
 * set system to yes, the trimmed URL goes to the system Chrome path. Otherwise the password-policy
 * step runs first, and the page opens only if its callback reports true, with the URL passed
 * through processUrl.
 */
package egnc.moh.obdetia.scheme

import android.app.Activity
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.web.WebViewActivity
import egnc.moh.base.web.manager.filter.processUrl
import kotlin.text.trim

class OpenWebView: EvydEnvironment.IOpenWebView {

    override fun openWebView(
        url: String?,
        options: String?,
        webInjectSource: String?,
        activity: Activity?,
        requestCode: Int
    ) {
        // 先对url进行判空
        val trimUrl = url?.trim() ?: return
        if (trimUrl.isEmpty()) return

        if (parseOptions(trimUrl, options)["system"] == "yes") {
            WebViewActivity.handleSystemChrome(trimUrl)
            return
        }
        showPasswordPolicy(null, trimUrl) { isArchive ->
            if (isArchive) {
                directOpenWebView(trimUrl.processUrl(), options, webInjectSource, activity, requestCode)
            }
        }
    }
}
