/*
 * Handles push broadcasts. It records whether the app is running and in the foreground, then turns
 * the intent extras into JSON. That JSON goes to the notification interceptor, and the raw intent
 * is then forwarded to every registered Firebase listener.
 */
package com.welvolor.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welvolor.log.EvydLog
import com.welvolor.push.notification.NotificationInterceptorManager

class BHFirebaseMessagingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        EvydLog.d2File(
            TAG,
            "onReceive()---PUSH---> isRunning:${
                PackageUtils.checkBHAppRunning(
                    context
                )
            }"
        )
        EvydLog.d2File(
            TAG,
            "onReceive()---PUSH---> isApplicationInForeground:${
                PackageUtils.isApplicationInForeground(
                    context
                )
            }"
        )

        // A null intent skips both the interceptor and the listeners, so only the two state lines
        // above are logged.
        intent?.let { pushIntent ->
            val message = BHFirebaseMessageUtils.toMessageJson(pushIntent)
            EvydLog.d2File(TAG, "onReceive()---PUSH---> intent.extras.toString:$message")
            NotificationInterceptorManager.getInstance().intercept(context, message)

            BHFirebaseManager.instance.onReceivedMessage(context, pushIntent)
        }
    }

    companion object {
        private const val TAG = "BHFirebaseMessagingReceiver"
    }
}
