package com.welvolor.push.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.welvolor.push.BHPushActivity
import com.welvolor.push.R
import kotlin.random.Random
import org.json.JSONObject

/**
 * 负责创建显示通知
 *
 * notification_channel_id
 * 在Android 8.0(API level 26)之前的版本中，通知的行为更多的是全局性的。如果你的应用程序发送了一条通知，该通知将显示在所有Android 8.0之前的设备上，并且其行为（声音、振动、重要性等）是相同的。这种全局性的通知设置可以让用户在设备的系统设置中集中管理应用程序的通知，但无法为不同的通知提供个性化的设置。
 * 从Android 8.0（API level 26）开始，引入了通知通道（notification channels）的概念。通知通道允许开发者为每个通知通道指定唯一的设置，如重要性、声音、振动等。用户可以在系统设置中管理这些通知通道，并且开发者可以在应用程序中创建多个通知通道，以便为不同的通知提供不同的行为。
 */
class BHNotificationManager {
    companion object {
        private const val TAG = "PushNotificationManager"

        // 通知渠道Id
        private const val notificationChannelId = "ObdeTia_fcm_channel"

        // 通知渠道名称
        private const val notificationChannelName = "ObdeTia_fcm"

        // 通知栏标题
        private const val notificationTitle = "ObdeTia"
    }

    /**
     * 显示Notification,要显示的数据,都封装在msgJson里面
     *
     * @param context 上下文
     * @param messageJson 要显示的数据模型
     */
    fun showNotification(
        context: Context,
        messageJson: String,
    ) {
        // 推送通知被点击的时候,是全局活动被启动了,可以传递点输数据过去
        val notifyIntent = Intent(context, BHPushActivity::class.java)
        // BHPushActivity receives the raw message JSON under "push_msg". CLEAR_TOP reuses an
        // existing instance in the task instead of stacking a new one.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        notifyIntent.putExtra("push_msg", messageJson)

        // 唯一标识
        val requestCode = Random.nextInt()

        // 如果需要修改Intent返回给PendingIntent,可以使用PendingIntent.FLAG_MUTABLE
        val pendingIntent =
            PendingIntent.getActivity(
                context.applicationContext,
                requestCode,
                notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // 提取数据
        val notificationBody = parserNotificationBody(messageJson)
        // This local shadows the companion constant. It falls back to "ObdeTia" only when the
        // JSON has no "title" key.
        val notificationTitle = parserNotificationTitle(messageJson) ?: notificationTitle

        //  如果我们需要包装一个通知, 我们需要把数据体装载到NotificationCompat.Builder
        // NotificationCompat是一个兼容库，提供了向后兼容的通知功能。NotificationCompat类中的嵌套类NotificationCompat.Builder是一个用来创建通知的构造器类。
        // 在使用NotificationCompat.Builder时，开发者可以设置通知的各种属性，如标题、文本、图标、通知渠道、通知的行为等。这种构造器的使用使得通知的创建变得简单且灵活。
        // 如果需要更新通知内容，可以直接拿到notificationBuilder，然后使用setter方法更新已存在的通知内容，然后再调用notify方法即可。
        // 想要删除通知，需要使用到对应notificationId
        val notificationBuilder =
            NotificationCompat.Builder(context, notificationChannelId)
                // 要显示在状态栏中的图标,只支持白色
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(notificationTitle)
                .setContentText(notificationBody)
                .setColor(ContextCompat.getColor(context, R.color.notification_icon_color))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setStyle(
                    NotificationCompat
                        .BigTextStyle()
                        .setBigContentTitle(notificationTitle)
                        .bigText(notificationBody),
                )
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. This runs on every notification. Re-creating an
        // existing id keeps the importance set the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(notificationManager)
        }

        // The id defaults to the random request code, so notifications without "msg_id" never
        // replace each other. The random request code also keeps PendingIntents apart, so
        // FLAG_UPDATE_CURRENT cannot overwrite an earlier notification's "push_msg" extra. A
        // repeated "msg_id" replaces the notification already shown with that id.
        var notificationId = requestCode
        // check json in include msgId and convert to int if exists
        // android 中解析JSON数据，使用的时 org.json.JSONObject
        val jsonObject = JSONObject(messageJson)
        // 检查 JSON 对象中是否包含键为 "msg_id" 的元素
        if (jsonObject.has("msg_id")) {
            // 获取键为 "msg_id" 对应的值
            val msgId = jsonObject.get("msg_id")
            // Only Int and String values are used. A number parsed as Long or Double keeps the
            // random id.
            if (msgId is Int) {
                notificationId = msgId
            } else if (msgId is String) {
                // The string must be a decimal that fits in an Int, e.g. "42". Otherwise the
                // random id is kept.
                notificationId = msgId.toIntOrNull() ?: notificationId
            }
        }

        // Notification 需要有id,这样我们可以指定服务器的通知id,这样一旦需要更新某一条通知,直接给id就可以使用之前的缓存数据
        // notification 就是 Android 手机上常见的通知栏消息，而 notification channel 则是用于组织通知的机制。在 Android 8.0（API level 26）及以上版本中，notification channel 可以用于将通知分为不同的类别，并为每个类别设置不同的通知重要性级别、响铃、震动等设置。
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * 这里还有一个高危的坑点,如果你创建了一个通知渠道,一旦创建后通知渠道的优先级并不能通过重新创建修改
     */
    private fun createNotificationChannel(notificationManager: NotificationManager) {
        // IMPORTANCE_HIGH allows heads-up display, but only when the channel is first created.
        val channel =
            NotificationChannel(
                notificationChannelId,
                notificationChannelName,
                NotificationManager.IMPORTANCE_HIGH,
            )
        channel.enableLights(true)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * A missing "body" gives empty content text. Malformed JSON throws JSONException before
     * anything is shown.
     */
    private fun parserNotificationBody(messageJson: String): String {
        val jsonObject = JSONObject(messageJson)
        var notificationBody = ""
        if (jsonObject.has("body")) {
            notificationBody = jsonObject.getString("body")
        }
        return notificationBody
    }

    /**
     * Returns null when "title" is absent, so the caller can use the default title.
     */
    private fun parserNotificationTitle(messageJson: String): String? {
        val jsonObject = JSONObject(messageJson)
        var notificationTitle: String? = null
        if (jsonObject.has("title")) {
            notificationTitle = jsonObject.getString("title")
        }
        return notificationTitle
    }
}
