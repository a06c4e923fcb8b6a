/*
 * Routes a tapped push notification to the first dispatcher that claims it. onClickNotification
 * first asks Flutter for a forceUpdateCheck result. Only a map whose result is false lets it read
 * the message, walk the ordered dispatcher list, log the event, open the target and cancel the
 * notification. One shared instance holds the dispatchers, and their handle and
 * onClickNotification calls are paired here.
 */
package egnc.moh.obdetia.push.dispatcher

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import com.welvolor.push.BHFirebaseMessageUtils
import com.welvolor.push.PackageUtils
import egnc.moh.obdetia.push.PushEventUtils
import egnc.moh.obdetia.push.parser.PushMessageParser
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class NotificationDispatcherManager {

    /**
     * Order decides ownership: each message goes to the first dispatcher whose handle returns
     * true, so Tips and Native are tried before the link-based ones.
     */
    private val list: MutableList<INotificationClickDispatcher> = mutableListOf(
        TipsClickDispatcher(), // 空消息
        NativeLinkClickDispatcher(), // native 链接
        VCClickDispatcher(), // moh 助手视频提问推送
        H5LinkClickDispatcher(), // native h5 链接
        CordovaLinkClickDispatcher() // Cordova h5 链接
    )

    /**
     * 点击远程推送消息打开页面
     */
    fun onClickNotification(context: Context, intent: Intent) {
        // error and notImplemented are empty, so a failed or missing Flutter handler drops the
        // click, and any result other than result false does the same.
        EVYDScheme.getInstance().callFlutterEvent("forceUpdateCheck", HashMap<String, Any?>(), object : MethodChannel.Result{
            override fun success(result: Any?) {
                if (result is HashMap<*, *> && result.containsKey("result")) {
                    if (result["result"] == false) {
                        // The push_msg extra is preferred; otherwise the message JSON is rebuilt
                        // from the intent, and !! throws if both are null.
                        val message = (intent.extras?.getString("push_msg")
                            ?: BHFirebaseMessageUtils.toMessageJson(intent))!!
                        val isInForeground = PackageUtils.isApplicationInForeground(context)
                        EvydLog.d2File(TAG, "onClickNotification()---PUSH--->push_msg:$message")
                        for (dispatcher: INotificationClickDispatcher in list) {
                            if (dispatcher.handle(message)) {
                                EvydLog.d2File(TAG, "onClickNotification()---PUSH--->handle:$dispatcher")
                                // Only the matched dispatcher is logged and run; when none
                                // matches, nothing opens and the notification stays.
                                PushEventUtils.eventLog(message, "$dispatcher onClickNotification", isInForeground)
                                dispatcher.onClickNotification(message)
                                cancelNotification(context, message)
                                return
                            }
                        }
                    }
                }
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            }

            override fun notImplemented() {
            }

        })


    }

    /**
     * 取消通知栏
     */
    private fun cancelNotification(context: Context, message: String) {
        // message must be valid JSON, or this throws. A msg_id that is not a decimal Int was not
        // the notification's id, so nothing is cancelled for it.
        val msgId = PushMessageParser.parserValue(JSONObject(message), "msg_id")
        EvydLog.d2File(TAG, "cancelNotification()---PUSH--->msgId:$msgId")
        val notificationId = msgId.toIntOrNull()
        if (notificationId != null) {
            // Example: msg_id "1024" cancels notification 1024.
            val notificationManager: NotificationManager = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(notificationId)
        }
    }

    private object SingletonHolder {
        internal val holder = NotificationDispatcherManager()
    }

    companion object {
        internal const val TAG = "NotificationDispatcherManager"
        @get:JvmName("instance")
        val instance: NotificationDispatcherManager
            get() = SingletonHolder.holder
        @JvmStatic fun getInstance() = instance
    }
}
