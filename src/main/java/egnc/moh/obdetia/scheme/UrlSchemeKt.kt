/*
 * Top-level helpers for deep links and web pages. parseOptions builds a string map from an
 * optional JSON string and the URL's "o" query parameter, then passes it through
 * NormalWebViewConfig. showPasswordPolicy reads the URL query and, when bru_pwd=1, runs
 * PasswordPolicy with a fixed-shape argument map. It reports the outcome through a Boolean
 * callback. directOpenWebView routes a non-blank URL, its options and an inject source to the
 * "/base/web" page.
 */
@file:JvmName("UrlSchemeKt")

package egnc.moh.obdetia.scheme

import android.app.Activity
import android.net.Uri
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog
import com.google.gson.Gson
import egnc.moh.base.account.AccountManager
import egnc.moh.base.config.Constants
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.web.NormalWebViewConfig
import io.flutter.plugin.common.MethodChannel
import java.net.URLDecoder

/**
 * Entries from option are added first, so "options" found in the URL's "o" parameter override them
 * on equal keys.
 */
fun parseOptions(url: String, option: String? = null): Map<String, String> {
    val options = mutableMapOf<String, String>()
    try {
        val map = GsonUtils.fromJson(option, Map::class.java)
        map?.forEach {
            // Null keys or values are skipped. All other keys and values are kept as their
            // toString() text.
            if (it.key != null && it.value != null) {
                options[it.key.toString()] = (it.value.toString())
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // analysis url options - add
    if (url.indexOf("?") > 0) {
        val query = url.substring(url.indexOf("?") + 1)
        val params = query.split("&").map {
            // limit = 2 keeps later '=' inside the value, so "a=b=c" yields "a" to "b=c".
            val split = it.split("=", limit = 2)
            if (split.size > 1) {
                // If decoding fails, the raw text is used instead of aborting the parse.
                runCatching { URLDecoder.decode(split[0], "UTF-8") }.getOrDefault(split[0]) to
                    runCatching { URLDecoder.decode(split[1], "UTF-8") }.getOrDefault(split[1])
            } else {
                // A bare key such as "flag" maps to "". A repeated key keeps its last value.
                split[0] to ""
            }
        }.toMap(mutableMapOf())

        // options carried as json in the "o" parameter
        val maps = params["o"]
        // Only the nested "options" object is used. Gson reads JSON numbers here as Double, so
        // {"options":{"n":1}} gives n -> "1.0".
        maps?.let {
            try {
                val map = Gson().fromJson(it, HashMap::class.java)
                if (map.containsKey("options")) {
                    val option = map["options"]
                    if (option is Map<*, *>) {
                        val pairs = option.toList().map {
                            it.first.toString() to it.second.toString()
                        }.toMap()
                        options.putAll(pairs)
                    }
                }
            } catch (e: Exception) {
                // A malformed "o" value is logged to file and reported as a DeepLink event. The
                // options collected so far are kept.
                EvydLog.e2File("WebDeepLinkManager", ExceptionUtils.convert(e))
                LogReportUtils.getInstance().addDefaultLog(
                    "DeepLink", hashMapOf("exception" to ExceptionUtils.convert(e)), hashMapOf<String, Any>()
                )
            }
        }
    }
    // The map is handed on with the URL, and the adjusted result is what callers get.
    return NormalWebViewConfig.configOptions(url, options)
}

/**
 * bru_pwd=1 ,show password policy
 */
@Suppress("UNCHECKED_CAST", "UNUSED")
fun showPasswordPolicy(memberId: String?, url: String, callback: (Boolean) -> Unit) {
    // The last "?" marks the query start. With no "?", the check passes at once with true.
    val index = url.lastIndexOf("?")
    if (index < 0) {
        return callback(true)
    }

    val query = url.substring(index + 1)
    var params = mutableMapOf<String, String>()

    try {
        params = query.split("&")
            .map {
                // The split is at the first '=' only, and both sides are decoded with Uri.decode.
                val i = it.indexOf("=")
                if (i < 0) {
                    return@map Uri.decode(it) to ""
                }
                return@map Uri.decode(it.substring(0, i)) to Uri.decode(it.substring(i + 1))
            }
            .toMap(mutableMapOf())
    } catch (e: Exception) {
        // When parsing throws, params stays empty and the check ends with callback(true).
        e.printStackTrace()
    }
    // Only the exact value "1" triggers the policy flow.
    if (params["bru_pwd"] == "1") {
        // show password policy
        val user = AccountManager.getInstance().currentUser
        // A member_id in the query wins. Otherwise the current user's memberId is used, or "" when
        // there is no user.
        val member = params["member_id"] ?: user?.memberId.orEmpty()
        // A missing or non-integer dialogType becomes 0. today and forget fall back to 1 the same
        // way.
        val dialogType = params["dialogType"]?.toIntOrNull() ?: 0
        val today = params["today"]?.toIntOrNull() ?: 1
        val forget = params["forget"]?.toIntOrNull() ?: 1

        val bizCode = params["bizCode"].orEmpty()
        val bizApiCode = params["bizApiCode"].orEmpty()
        val pageFrom = params["pageFrom"].orEmpty()
        val requestSource = params["requestSource"].orEmpty()
        val from = params["from"].orEmpty()
        val source = params["source"].orEmpty()
        // forcePwd is true only for "true" in any letter case. An absent value gives false.
        val forcePwd = params["forcePwd"]?.lowercase().equals("true")
        val currentSelect = params["canSelectCurrentMember"]?.toIntOrNull() ?: 0

        // fetchMember 1, showStyle 0 and an empty memberList are always sent, whatever the URL
        // holds.
        PasswordPolicy.getInstance().execute(
            mutableMapOf(
                "bizCode" to bizCode,
                "bizApiCode" to bizApiCode,
                "pageFrom" to pageFrom,
                "requestSource" to requestSource,
                "from" to from,
                "today" to today,
                "fetchMember" to 1,
                "forcePwd" to forcePwd,
                "source" to source,
                "forget" to forget,
                "showStyle" to 0,
                "dialogType" to dialogType,
                "memberId" to member,
                "memberList" to arrayListOf<String>(),
                "canSelectCurrentMember" to currentSelect
            ),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // The check passes only when the reply is a map whose "result" is the Boolean
                    // true.
                    if (result is Map<*, *>) {
                        callback(result["result"] == true)
                    } else {
                        callback(false)
                    }
                }

                override fun notImplemented() {
                    callback(false)
                }

                override fun error(
                    errorCode: String,
                    errorMessage: String?,
                    errorDetails: Any?
                ) {
                    callback(false)
                }
            }
        )
        // Returning here stops the trailing callback(true); on this path the channel result alone
        // decides the answer.
        return
    }
    callback(true)
}

/**
 * A null or blank url does nothing.
 */
fun directOpenWebView(
    url: String?, options: String?, webInjectSource: String?,
    activity: Activity?, requestCode: Int
) {
    if (url != null) {
        if (url.trim().isNotEmpty()) {
            val post = ARouter.getInstance().build("/base/web")
                .withString(Constants.WEB_LOAD_URL, url)
                .withString(Constants.WEB_OPTIONS, options)
                .withString(Constants.WEB_INJECT_SOURCE, webInjectSource)

            // A result-returning navigation needs both an activity and a non-zero requestCode.
            // Otherwise plain navigation is used.
            if (activity != null && requestCode != 0) {
                post.navigation(activity, requestCode)
            } else {
                post.navigation()
            }
        }
    }
}
