/*
 * Handles a channel call that stores seven auth-result URLs from a "urlMap" argument in the
 * private "sp_url_config" preferences file, and reads any one of them back by key. updateUrlConfig
 * writes all seven keys in one editor batch, using the same names it looks up in the map.
 * getFlutterCachedConfigUrl must be given one of those names to find a value.
 */
package egnc.moh.obdetia.scheme.methods

import android.content.Context
import com.welvolor.log.EvydLog
import egnc.moh.base.config.EvydEnvironment
import io.flutter.plugin.common.MethodChannel

fun updateUrlConfig(params: Map<String, Any?>, result: MethodChannel.Result) {
    EvydLog.d("updateUrlConfig", "updateUrlConfig start")

    val rawMap = params["urlMap"]

    // Only a HashMap is stored; a LinkedHashMap also passes because it is a subclass. Any other
    // type, or a missing "urlMap", leaves the saved values untouched.
    if (rawMap is HashMap<*, *>) { // Ensure it's a HashMap
        val urlMap = rawMap as Map<String, String?>

        val didAuthSuccessUrl = urlMap["did_auth_success_url"]
        val didAuthFailedUrl = urlMap["did_auth_failed_url"]
        val namAuthSuccessUrl = urlMap["nam_auth_success_url"]
        val namAuthFailedUrl = urlMap["nam_auth_failed_url"]
        val bidAuthSuccessUrl = urlMap["bid_auth_success_url"]
        val bidAuthFailedUrl = urlMap["bid_auth_failed_url"]
        val newbornReauthUrl = urlMap["newborn_reauth_url"]

        EvydLog.d("updateUrlConfig", "didAuthSuccessUrl: $didAuthSuccessUrl")
        EvydLog.d("updateUrlConfig", "didAuthFailedUrl: $didAuthFailedUrl")
        EvydLog.d("updateUrlConfig", "namAuthSuccessUrl: $namAuthSuccessUrl")
        EvydLog.d("updateUrlConfig", "namAuthFailedUrl: $namAuthFailedUrl")
        EvydLog.d("updateUrlConfig", "bidAuthSuccessUrl: $bidAuthSuccessUrl")
        EvydLog.d("updateUrlConfig", "bidAuthFailedUrl: $bidAuthFailedUrl")
        EvydLog.d("updateUrlConfig", "newbornReauthUrl: $newbornReauthUrl")

        val sharedPreferences = EvydEnvironment.getApp().getSharedPreferences("sp_url_config", Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        // A key absent from urlMap gives null here, and a null putString removes that key. So each
        // call replaces the whole set rather than merging: sending only did_auth_success_url
        // clears the other six.
        edit.putString("did_auth_success_url", didAuthSuccessUrl) // putString accepts null for the value
        edit.putString("did_auth_failed_url", didAuthFailedUrl)
        edit.putString("nam_auth_success_url", namAuthSuccessUrl)
        edit.putString("nam_auth_failed_url", namAuthFailedUrl)
        edit.putString("bid_auth_success_url", bidAuthSuccessUrl)
        edit.putString("bid_auth_failed_url", bidAuthFailedUrl)
        edit.putString("newborn_reauth_url", newbornReauthUrl)
        edit.apply()
    }
    result.success(true) // Success is returned regardless of whether the map was processed or not
}

fun getFlutterCachedConfigUrl(context: Context, spKey: String): String? {
    val sharedPreferences = context.getSharedPreferences("sp_url_config", Context.MODE_PRIVATE)
    // A key that was never saved, or was removed by a null write, comes back as an empty string
    // rather than null.
    return sharedPreferences.getString(spKey, "")
}
