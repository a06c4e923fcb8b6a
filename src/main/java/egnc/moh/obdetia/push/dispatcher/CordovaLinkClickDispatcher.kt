/*
 * Claims push messages whose display data yields a page key, and opens that page on click. handle
 * parses the display data into displayJsonObject and query, then takes the key from query's
 * native_name or else from the display data name. onClickNotification relies on the linkName that
 * handle left behind, so the two must run in that order on the same instance. Keys "home" and "me"
 * become home-tab scheme links, and any other key is turned into a URL by CordovaPushUtils.
 */
package egnc.moh.obdetia.push.dispatcher

import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import egnc.moh.obdetia.push.CordovaPushUtils
import egnc.moh.obdetia.push.parser.PushMessageParser
import org.json.JSONObject

class CordovaLinkClickDispatcher : INotificationClickDispatcher {

    private var displayJsonObject: JSONObject? = null
    private var query: JSONObject? = null
    private var linkName: String? = ""

    override fun toString(): String {
        return "CordovaLinkClickDispatcher"
    }

    /**
     * 是否能解析出Cordova跳转页面
     * @param message push message Json.
     */
    override fun handle(message: String): Boolean {
        isMatchCordova(message)
        linkName = parserName(message)
        EvydLog.d2File(TAG, "handle()---PUSH--->linkName:$linkName")
        // The claim rests on linkName alone, not on the cordova type check above; a null or empty
        // name returns false.
        return (linkName?.isNotEmpty()) ?: false
    }

    /**
     * 点击远程推送消息打开h5
     * @param message push message Json.
     */
    override fun onClickNotification(message: String) {
        linkName?.let {
            val result = interceptV4HomePage(it)
            EvydLog.d2File(TAG, "onClickNotification()---PUSH--->result:$result")
            if (result) return
        }
        EvydLog.d2File(TAG, "onClickNotification()---PUSH--->linkName:$linkName")
        // linkName is non-empty here whenever handle returned true just before.
        val link = CordovaPushUtils.getUrl(linkName!!, query)
        EvydLog.d2File(TAG, "onClickNotification()---PUSH--->link:$link")
        CordovaPushUtils.pushUrl(link)
    }

    /**
     * 是否Cordova打开H5消息
     */
    private fun isMatchCordova(message: String): Boolean {
        val jsonString = PushMessageParser.parserDisplayData(message)
        try {
            displayJsonObject = JSONObject(jsonString)
        } catch (e: Exception) {
            EvydLog.e(TAG, "isMatchCordova exception", e)
        }
        if (displayJsonObject == null) return false
        val type = PushMessageParser.parserDisplayDataType(displayJsonObject!!)
        EvydLog.d2File(TAG, "isMatchCordova()---PUSH--->type:$type")
        return "cordova" == type
    }

    /**
     * 解析跳转页面的key
     */
    private fun parserName(message: String): String? {
        if (displayJsonObject == null) {
            return null
        }
        query = PushMessageParser.parserDisplayDataQuery(displayJsonObject!!)
        if (query != null) {
            val nativeName = PushMessageParser.parserValue(query!!, "native_name")
            if (nativeName.isNotEmpty()) {
                return nativeName
            }
        }
        return PushMessageParser.parserDisplayDataName(displayJsonObject!!)
    }

    /**
     * 拦截V4 Home页面的跳转
     */
    private fun interceptV4HomePage(name: String): Boolean {
        EvydLog.d2File(TAG, "interceptV4HomePage()---PUSH--->name:$name")
        val map = mutableMapOf(
            "home" to 0,
            "me" to 4
        )
        // Only these two keys are intercepted; returning false sends every other key on to
        // CordovaPushUtils.
        if (map.containsKey(name)) {
            val link = "evydbh://ui/home?tab=${map[name]}"
            EvydLog.d2File(TAG, "interceptV4HomePage()---PUSH--->link:$link")
            EVYDScheme.getInstance().process(link, null)
            return true
        }
        return false
    }

    companion object {
        private const val TAG = "CordovaLinkClickDispatcher"
    }
}
