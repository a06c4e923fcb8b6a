/*
 * Opens the help center in an in-app web view on click. It picks a logged-in or logged-out default
 * path, and uses the configured Malay or English URL instead when the global config has a
 * non-empty one. It then joins that path to the base URL with exactly one slash and appends a
 * language parameter if none is present. With autoReport on, it first reports a click through the
 * top activity when that activity can log actions.
 */
package egnc.moh.obdetia.compone

import android.view.View
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog
import egnc.moh.base.account.AccountManager
import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.compat.HelpCenterConfig
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.pages.LogActionActivity
import egnc.moh.base.utils.MultiLanguageUtils
import java.util.HashMap

/**
 * autoReport is a var, so the click report can be switched off after construction.
 */
class HelpCenterClickListener(var autoReport: Boolean = true) : View.OnClickListener {
    override fun onClick(v: View?) {

        val isLogin = AccountManager.getInstance().isLogin
        var url =
            if (!isLogin) "/brunei-app-h5/helpcenter.html#/help-center-index-login" else "/brunei-app-h5/helpcenter.html#/help-center-index-me"


        val configBean: HelpCenterConfig? =
            GlobalConfigManager.getInstance().helpCenterConfig.config as HelpCenterConfig?
        val context =v!!.context
        // Only a "ms" locale selects the bm URLs and language=bm; any other language uses en.
        var isMs = MultiLanguageUtils.getCurrentLanguage(context).language=="ms"

        if(configBean!=null) {

            if (isLogin) {
                var loginUrl =
                    if(isMs) {configBean.me?.url?.bm }else{configBean.me?.url?.en}

                if (loginUrl.isNullOrEmpty()) {
                    EvydLog.d(
                        TAG,
                        "登录态，无法获取帮助中心${if (isMs) "[马来语]" else "[英语]"}链接，使用兜底链接"
                    )
                } else {
                    EvydLog.d(
                        TAG,
                        "登录态，帮助中心${if (isMs) "[马来语]" else "[英语]"}链接：$loginUrl"
                    )
                    url = loginUrl
                }
            } else {
                var unLoginUrl =
                    if(isMs) {configBean.login?.url?.bm }else{configBean.login?.url?.en}
                if (unLoginUrl.isNullOrEmpty()) {
                    EvydLog.d(
                        TAG,
                        "非登录态，无法获取帮助中心${if (isMs) "[马来语]" else "[英语]"}链接，使用兜底链接"
                    )
                } else {
                    EvydLog.d(
                        TAG,
                        "非登录态，帮助中心${if (isMs) "[马来语]" else "[英语]"}链接：$unLoginUrl"
                    )
                    url = unLoginUrl
                }
            }

        }else {
            EvydLog.d(TAG, "无法获取帮助中心配置，使用兜底链接")
        }
        // getBaseUrl must not return null, or !! throws here.
        var base = EvydEnvironment.getBaseUrl()!!
        var baseEndWithSep=base.endsWith("/")
        // Example: base ending in "/" with "/brunei-app-h5/..." drops one slash; base without "/"
        // and a path without "/" gains one; the two mixed cases join unchanged.
        var urlStartWithSep=url.startsWith("/")
        //拼接处保证是/
        if (baseEndWithSep&&urlStartWithSep){
            url=url.substring(1)
        }else if (!baseEndWithSep&&!urlStartWithSep){
            url="/"+url
        }
        var fullUrl = base+url

        // A language= anywhere in the URL, including the fragment, skips this step. The default
        // paths have a # fragment and no ?, so a logged-out English user gets
        // "...#/help-center-index-login?language=en", added after the fragment.
        if (!fullUrl.contains("language=")){
            var  languageParam = "language="
            var language = if (isMs) "bm" else "en"

            //已有查询参数时用&拼接
            if (fullUrl.contains("?")){
                languageParam="&$languageParam$language"
            }else{
                languageParam="?$languageParam$language"
            }
            fullUrl=fullUrl+languageParam
        }
            var extra = HashMap<String, String>()
            extra["title_bar"] = "no"
            extra["full_screen"] = "yes"

            if(autoReport) {
                val topActivity = ActivityUtils.getTopActivity()
                if (topActivity is LogActionActivity) {
                    (topActivity as LogActionActivity).uploadClickEvent("helpCenter", null)
                }
            }
            EvydLog.d(TAG, "帮助中心链接final：$fullUrl")
            EvydEnvironment.openSelfWebView(fullUrl, GsonUtils.toJson(extra))
    }

    companion object {
        const val TAG = "HelpCenterClickListener"
    }
}
