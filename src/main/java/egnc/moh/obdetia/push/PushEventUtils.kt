/*
 * Reports a push-open event. eventLog reads the message id, the silent flag and the display data
 * from the raw push JSON. It adds the foreground state, the current user id and the source label,
 * and passes them all to LogReportUtils under "app-push-open". The private helpers delegate to
 * PushMessageParser and SilentMessageUtils.
 */
package egnc.moh.obdetia.push

import com.welvolor.push.SilentMessageUtils

import egnc.moh.base.account.AccountManager
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.obdetia.push.parser.PushMessageParser

import org.json.JSONException
import org.json.JSONObject

object PushEventUtils {

    fun eventLog(message: String, source: String, isApplicationInForeground: Boolean = false) {
        // The message must be valid JSON; otherwise the JSONObject constructor throws and no event
        // is logged.
        val jsonObject = JSONObject(message)
        val msgId = parserMsgId(jsonObject)

        //静音推送
        val isSilentNotification = PushEventUtils.isSilentNotification(message)

        // data
        val data = parserDisplayData(message)
        // Starts empty, so display data that is missing or not JSON still lets the event be
        // logged, with an empty data map.
        var dataMap: Map<String, Any?> = mapOf()
        try {
            dataMap = toMap(JSONObject(data))
        } catch (e: Exception) {
        }

        // Null when no user is signed in, and the null is kept as the uid value.
        val uid = AccountManager.getInstance().getCurrentUser()?.id

        val params: MutableMap<String, Any?> = mutableMapOf(
            Pair("msg_id", msgId),
            Pair("isSilentNotification", isSilentNotification),
            Pair("foreground", isApplicationInForeground),
            Pair("data", dataMap),
            Pair("module", "app-push"),
            Pair("uid", uid),
            Pair("source", source)
        )

        // Everything, including module "app-push", travels in the third argument; the second is
        // passed empty.
        LogReportUtils.getInstance().addNotificationLog("app-push-open", mapOf(), params)
    }

    private fun parserMsgId(jsonObject: JSONObject): String? {
        return PushMessageParser.parserValue(jsonObject, "msg_id")
    }

    private fun isSilentNotification(message: String): Boolean {
        return SilentMessageUtils.isSilentMessage(message)
    }

    private fun parserDisplayData(message: String): String? {
        return PushMessageParser.parserDisplayData(message)
    }

    @Throws(JSONException::class)
    private fun parserForeground(jsonObject: JSONObject): Boolean {
        return PushMessageParser.parserBooleanValue(jsonObject, "foreground")
    }


    /**
     * json转Map对象
     *
     * @param json ：json 数据
     * @return Map<String, Any>
     * @throws JSONException ：异常
     */
    @Throws(JSONException::class)
    private fun toMap(json: JSONObject): Map<String, Any> {
        // Copies only top-level keys; nested objects and arrays stay as JSONObject and JSONArray
        // values.
        val map: MutableMap<String, Any> = HashMap()
        val iterator: Iterator<String> = json.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            map[key] = json[key]
        }
        return map
    }
}
