/*
 * Claims push messages whose display data type is "obdetia" and opens the page named in that
 * display data. handle parses and stores displayJsonObject, which onClickNotification reads, so
 * the click must follow a successful handle on the same instance.
 */
package egnc.moh.obdetia.push.dispatcher

import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.obdetia.health.net.HealthProvider
import egnc.moh.obdetia.push.parser.PushMessageParser
import org.json.JSONObject

class NativeLinkClickDispatcher : INotificationClickDispatcher {

    private var displayJsonObject: JSONObject? = null

    override fun toString(): String {
        return "NativeLinkClickDispatcher"
    }

    /**
     * 消息来源是否为Native
     * @param message push message Json.
     */
    override fun handle(message: String): Boolean {
        try {
            val jsonString = PushMessageParser.parserDisplayData(message)
            displayJsonObject = JSONObject(jsonString)
            val type = PushMessageParser.parserDisplayDataType(displayJsonObject!!)
            EvydLog.d2File(TAG, "handle()---PUSH--->type:$type")
            return "obdetia" == type
        } catch (e: Exception) {
            HealthProvider.getInstance().logReport(
                mapOf("exception" to ExceptionUtils.convert(e))
            )
            EvydLog.w2File(TAG, e)
        }
        return false
    }

    /**
     * 点击远程推送消息打开页面
     * @param message push message Json.
     */
    override fun onClickNotification(message: String) {
        EvydLog.d2File(TAG, "onClickNotification()------>message:$message")
        displayJsonObject?.let {
            val pageName = PushMessageParser.parserDisplayDataName(it)
            EvydLog.d2File(TAG, "onClickNotification()------>pageName:$pageName")
            if (pageName.isNotEmpty()) {
                // The page name is passed to EVYDScheme unchanged as a scheme link; an empty name
                // falls through to the log below.
                EVYDScheme.getInstance().process(pageName, null)
                return
            }
        }
        EvydLog.d2File(TAG, "onClickNotification()------>displayJsonObject is null!")
    }

    companion object {
        private const val TAG = "NativeLinkClickDispatcher"
    }
}
