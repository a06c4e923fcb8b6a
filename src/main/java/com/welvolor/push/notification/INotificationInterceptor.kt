package com.welvolor.push.notification

import android.content.Context

/**
 * The manager calls intercept only after handle returned true for the same message.
 */
interface INotificationInterceptor {
    /**
     * 判断消息是否由自己进行拦截
     *
     * @param message 消息
     * @return true:拦截 false:不拦截
     */
    fun handle(message: String): Boolean

    /**
     * 拦截消息
     */
    fun intercept(
        context: Context,
        message: String,
    )
}
