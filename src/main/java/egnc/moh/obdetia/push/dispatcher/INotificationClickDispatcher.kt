package egnc.moh.obdetia.push.dispatcher

/**
 * Implementations keep state from handle() for onClickNotification. Call handle() first with the
 * same message.
 */
interface INotificationClickDispatcher {

    /**
     * 消息来源是否会由当前类处理
     * @param message push message Json.
     */
    fun handle(message: String): Boolean

    /**
     * 点击远程推送消息打开页面
     * @param message push message Json.
     */
    fun onClickNotification(message: String)
}
