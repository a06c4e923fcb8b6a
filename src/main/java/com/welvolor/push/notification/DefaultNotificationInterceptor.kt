package com.welvolor.push.notification

import android.content.Context

/**
 * 兜底拦截器: takes every message the interceptors before it left, and shows it as a notification.
 */
class DefaultNotificationInterceptor : INotificationInterceptor {
    override fun handle(message: String): Boolean = true

    override fun intercept(
        context: Context,
        message: String,
    ) {
        BHNotificationManager().showNotification(context, message)
    }
}
