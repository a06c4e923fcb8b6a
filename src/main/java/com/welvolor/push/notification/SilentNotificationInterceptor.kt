/*
 * Claims every message that SilentMessageUtils.isSilentMessage accepts. It shows the message as a
 * system notification through BHNotificationManager only while the app is in the background. In
 * the foreground the message is still consumed, but nothing is shown.
 */
package com.welvolor.push.notification

import android.content.Context
import com.welvolor.log.EvydLog
import com.welvolor.push.PackageUtils
import com.welvolor.push.SilentMessageUtils

/**
 * 拦截静默消息,应用在前台时不显示消息通知
 */
class SilentNotificationInterceptor : INotificationInterceptor {
    override fun handle(message: String): Boolean {
        return SilentMessageUtils.isSilentMessage(message)
    }

    override fun intercept(
        context: Context,
        message: String,
    ) {
        val inForeground = PackageUtils.isApplicationInForeground(context)
        EvydLog.d(
            "SilentNotificationInterceptor",
            "intercept()---PUSH--->isApplicationInForeground:$inForeground",
        )
        // Returning here still counts as handled, since the manager has already stopped at this
        // interceptor.
        if (inForeground) {
            return
        }
        // 直接显示
        val notificationManager = BHNotificationManager()

        notificationManager.showNotification(context, message)
    }
}
