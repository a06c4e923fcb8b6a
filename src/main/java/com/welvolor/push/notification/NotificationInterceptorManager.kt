/*
 * Sends each push message to at most one interceptor. A single shared instance asks its
 * interceptors in list order whether they claim the message. The first one whose handle returns
 * true gets intercept, and the search stops there. If none claims it, nothing happens to the
 * message.
 */
package com.welvolor.push.notification

import android.content.Context
import android.util.Log

/**
 * 消息拦截器管理器
 */
class NotificationInterceptorManager {
    /**
     * Order matters: the silent check is asked before DefaultNotificationInterceptor, so a message
     * it claims never reaches the default one.
     */
    private val list =
        mutableListOf<INotificationInterceptor>(
            SilentNotificationInterceptor(),
            DefaultNotificationInterceptor(),
        )

    companion object {
        private const val TAG = "MessageInterceptorManager"
        @get:JvmName("instance")
        val instance = SingletonHolder.holder
        @JvmStatic fun getInstance() = instance
    }

    /** 通过静态内部类 实现单例模式 获取对象 */
    private object SingletonHolder {
        /** 创建对象 */
        val holder = NotificationInterceptorManager()
    }

    fun intercept(
        context: Context,
        message: String,
    ) {
        list.forEach { element ->
            if (element.handle(message)) {
                Log.d(
                    "NotificationInterceptorManager",
                    "intercept()---PUSH--->element:$element",
                )
                element.intercept(context, message)
                // Because forEach is inline, this return leaves intercept itself, not only the
                // lambda, so later interceptors are never asked.
                return // 找到处理该消息的拦截器后立即返回
            }
        }
    }
}
