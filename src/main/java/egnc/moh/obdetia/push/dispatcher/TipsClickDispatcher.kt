/*
 * Claims messages whose display data string is empty or "{}", so they stop at the head of the
 * manager's list and no page opens; the manager still logs the event and cancels the notification.
 */
package egnc.moh.obdetia.push.dispatcher

import com.welvolor.log.EvydLog
import egnc.moh.obdetia.push.parser.PushMessageParser

class TipsClickDispatcher : INotificationClickDispatcher {

    override fun toString(): String {
        return "TipsClickDispatcher"
    }

    /**
     * 消息来源是否会由当前类处理
     * @param message push message Json.
     */
    override fun handle(message: String): Boolean {
        val jsonString = PushMessageParser.parserDisplayData(message)
        return jsonString == "" || jsonString == "{}"
    }

    /**
     * 点击远程推送消息打开页面
     * @param message push message Json.
     */
    override fun onClickNotification(message: String) {
        EvydLog.d2File("TipsClickDispatcher", "onClickNotification()------>message:$message")
    }
}
