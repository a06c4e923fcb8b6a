/*
 * Method-channel entry points for password policy, completing user info, device details and
 * starting the authentication page. The first two only delegate to the PasswordPolicy singleton,
 * which answers result itself. The other two answer result directly.
 */
package egnc.moh.obdetia.scheme.methods

import android.os.Build
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import egnc.moh.obdetia.scheme.PasswordPolicy
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException

fun password_policy(params: Map<String, Any>, result: MethodChannel.Result) {
    PasswordPolicy.getInstance().execute(params, result)
}

fun go_complete_info(params: Map<String, Any>, result: MethodChannel.Result) {
    PasswordPolicy.getInstance().goToCompleteInformation(params, result)
}

/**
 * Returns version name, version code as a string, device id, app name, package name and the SDK
 * level as an Int.
 */
fun getDeviceInfo(params: Map<String, Any>, result: MethodChannel.Result) {
    result.success(
        mapOf(
            "version" to AppUtils.getAppVersionName(),
            "build" to AppUtils.getAppVersionCode().toString(),
            "device_id" to DeviceUtils.getUniqueDeviceId(),
            "appName" to AppUtils.getAppName(),
            "packageName" to AppUtils.getAppPackageName(),
            "androidVersion" to Build.VERSION.SDK_INT,
        )
    )
}

/**
 * Reads memberId, namType and pageFrom as strings, so a missing key becomes "null".
 */
fun page_auth(params: Map<String, Any>, result: MethodChannel.Result) {
    try {
        params["scene"] as Int
        val memberId = params["memberId"].toString()
        val natType = params["namType"].toString()
        val pageFrom = params["pageFrom"].toString()

        // Scene code 11 and request code 4101 are fixed here.
        ARouter
            .getInstance()
            .build("/main/obdetiaAuthenticationEntry")
            .withInt("key_scene_code", 11)
            .withString("memberId", memberId)
            .withString("page_from", pageFrom)
            .withString("nam_type", natType)
            .navigation(ActivityUtils.getTopActivity(), 4101)
        // The reply comes right after navigation starts, not when the opened page returns.
        result.success(null)
    } catch (e: JSONException) {
        e.printStackTrace()
        result.error("page_auth", e.message, null)
    }
}
