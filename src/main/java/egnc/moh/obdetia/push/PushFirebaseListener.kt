/*
 * Receives Firebase callbacks and routes them. A new token is registered with the server, and
 * every received message is logged as an event. Only silent messages are acted on in
 * onReceivedMessage. A notification is dispatched at once when a user is logged in and an activity
 * is on top. Otherwise its intent is held in PushCacheManager for later replay through
 * processCache, and SplashActivity is launched.
 */
package egnc.moh.obdetia.push

import android.content.Context
import android.content.Intent

import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.log.EvydLog
import com.welvolor.push.BHFirebaseMessageUtils
import com.welvolor.push.IFirebaseListener
import com.welvolor.push.PackageUtils
import com.welvolor.push.SilentMessageUtils

import egnc.moh.base.account.AccountManager
import egnc.moh.obdetia.nativeLib.SplashActivity
import egnc.moh.obdetia.push.dispatcher.NotificationDispatcherManager

class PushFirebaseListener : IFirebaseListener {

    override fun onNewToken(token: String) {
        EvydLog.d2File("PushFirebaseListener", "onNewToken()---PUSH--->pushToken:$token")
        // Each token update starts a new registration request through a fresh PushProvider.
        PushProvider().registryPushService(token)
    }

    override fun onReceivedMessage(context: Context, intent: Intent) {
        val message = BHFirebaseMessageUtils.toMessageJson(intent)
        EvydLog.d2File("PushFirebaseListener", "onReceivedMessage()---PUSH--->message:$message")
        //将静音推送转起来
        val isSilentMessage = SilentMessageUtils.isSilentMessage(message)
        val isApplicationInForeground = PackageUtils.isApplicationInForeground(context)
        EvydLog.d2File(
            "PushFirebaseListener",
            "onReceivedMessage()---PUSH---> isSilentMessage:" + isSilentMessage + " isApplicationInForeground:" + isApplicationInForeground
        )
        // Logged for every message, silent or not, before any routing.
        PushEventUtils.eventLog(message, "onReceivedMessage", isApplicationInForeground)
        if (isSilentMessage) {
            //静音推送为透传消息，不会触发onClickNotification
            if (isApplicationInForeground) {
                onClickNotification(context, intent)
            } else {
                // In the background the intent is only cached, not opened, so it waits for
                // processCache.
                cachePushMessageIntent(intent)
            }
            // The reminder uses the raw "push_msg" extra when present and otherwise falls back to
            // the full message JSON.
            val remindContent = intent.extras?.getString("push_msg") ?: BHFirebaseMessageUtils.toMessageJson(intent)
            PushRemindManager.getInstance().handle(remindContent)
        }
    }

    override fun onClickNotification(context: Context, intent: Intent) {
        val topActivity = ActivityUtils.getTopActivity()
        EvydLog.d2File("PushFirebaseListener", "onClickNotification()---PUSH--->top.activity:${ActivityUtils.getTopActivity()}")
        // Direct dispatch needs both a login and a live top activity. If either is missing, the
        // intent is cached and the same intent is also used to launch SplashActivity.
        if (!AccountManager.getInstance().isLogin() || topActivity == null) {
            cachePushMessageIntent(intent)
            intent.setClass(context, SplashActivity::class.java)
            // Assignment replaces any flags the intent carried. FLAG_ACTIVITY_NEW_TASK is needed
            // because the context may not be an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } else {
            // Clearing first stops an older cached intent from being replayed after this direct
            // dispatch.
            PushCacheManager.getInstance().clear()
            NotificationDispatcherManager.getInstance().onClickNotification(context, intent)
        }
    }

    private fun cachePushMessageIntent(intent: Intent) {
        PushCacheManager.getInstance().intent = intent
    }
}
