/*
 * Claims push messages that carry a link and, on click, hands that link to EVYDScheme. handle
 * stores the link parsed from the whole message, and onClickNotification uses that stored value,
 * so handle must run first on the same instance.
 */
package egnc.moh.obdetia.push.dispatcher

import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import egnc.moh.obdetia.push.parser.PushMessageParser
import org.json.JSONObject

class H5LinkClickDispatcher : INotificationClickDispatcher {

    private var displayJsonObject: JSONObject? = null
    private var link: String? = ""

    override fun toString(): String {
        return "H5LinkClickDispatcher"
    }

    /**
     * 消息来源是否为H5
     * @param message push message Json.
     */
    override fun handle(message: String): Boolean {
        isMatchH5(message)
        link = PushMessageParser.parserLink(message)
        EvydLog.d2File(TAG, "handle()---PUSH--->link:$link")
        // The result depends only on a non-empty link, whatever type isMatchH5 finds. Because this
        // dispatcher sits before CordovaLinkClickDispatcher in the manager's list, it takes any
        // linked message that the earlier dispatchers skip.
        return (link?.isNotEmpty()) ?: false
    }

    /**
     * 点击远程推送消息打开h5
     * @param message push message Json.
     */
    override fun onClickNotification(message: String) {
        EvydLog.d2File(TAG, "onClickNotification()---PUSH--->message:$message")
        // A null link only reaches the log below.
        link?.let {
            EVYDScheme.getInstance().process(it, null)
            return
        }
        EvydLog.d2File(TAG, "onClickNotification()---PUSH--->link maybe not null!")
    }

    /**
     * 是否H5消息
     */
    private fun isMatchH5(message: String): Boolean {
        val jsonString = PushMessageParser.parserDisplayData(message)
        try {
            displayJsonObject = JSONObject(jsonString)
        } catch (e: Exception) {
            EvydLog.e(TAG, "isMatchType exception", e)
        }
        if (displayJsonObject == null) return false
        val type = PushMessageParser.parserDisplayDataType(displayJsonObject!!)
        EvydLog.d(TAG, "isMatchType()---PUSH--->type:$type")
        return "h5" == type
    }

    companion object {
        private const val TAG = "H5LinkClickDispatcher"
    }
}
