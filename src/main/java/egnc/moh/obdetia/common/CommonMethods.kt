/*
 * Opens the newborn re-authentication web page from a cached config URL, filling the ${memberId}
 * and ${prePage} placeholders; only a prePage equal to the password-alert value adds a
 * close-password-policy flag to the extras.
 */
package egnc.moh.obdetia.common

import android.content.Context
import android.text.TextUtils
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.obdetia.scheme.methods.getFlutterCachedConfigUrl


fun gotoH5AuthPage(context :Context,memberId :String,prePage:String,logTag :String ="") {
    var h5UrlStr =getFlutterCachedConfigUrl(context,"newborn_reauth_url")
    EvydLog.d(logTag, "新生儿流程，跳转到H5的重新认证界面-->${h5UrlStr}")
    var extra = if (TextUtils.equals(ReAuthPrePage.RE_AUTH_PRE_PAGE_PWD_ALERT, prePage)) {
        GsonUtils.toJson(mapOf("need_close_pwd_policy_when_back" to "1"))
    } else null
    // A null or empty config URL leaves h5UrlStr null, so no page is opened.
    h5UrlStr = h5UrlStr?.takeIf { it.isNotEmpty() }?.replace("\${memberId}",memberId,false)
        ?.replace("\${prePage}",prePage,false)
    h5UrlStr?.let { EvydEnvironment.openSelfWebView(it, extra) }
}
