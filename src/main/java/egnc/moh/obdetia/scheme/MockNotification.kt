/*
 * Posts a local test notification on the running-sport location service's channel; tapping it
 * opens BHPushActivity with a fixed push message. On API 26 and later, mockNotification creates
 * the channel first, since a notification on a missing channel is not shown there. It then builds
 * the notification and posts it with its hashCode as the id. Building the notification also
 * reloads the sport name and id from SPUtils into RunningSportBackgroundLocationService's static
 * fields, which changes that shared state.
 */
package egnc.moh.obdetia.scheme

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.SPUtils
import com.welvolor.log.EvydLog
import com.welvolor.push.BHPushActivity
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.obdetia.health.RunningSportBackgroundLocationService
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import org.json.JSONObject

fun mockNotification(){
    if(Build.VERSION.SDK_INT >= 26){
        createNotificationChannel()
    }
    val notification = createNotification()
    val notificationManager = App.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Because the id is the object's hashCode, a later call normally posts a second notification
    // instead of replacing the first.
    notificationManager.notify(notification.hashCode(), notification)
}

private fun createNotification(): Notification {
    RunningSportBackgroundLocationService.sportName = SPUtils.getInstance().getString(RunningSportBackgroundLocationService.LOCATION_SERVICE_DATA_NAME);
    RunningSportBackgroundLocationService.sportId = SPUtils.getInstance().getString(RunningSportBackgroundLocationService.LOCATION_SERVICE_DATA_ID);
    EvydLog.d(RunningSportBackgroundLocationService.tag, "createNotification sportName=${RunningSportBackgroundLocationService.sportName} ")
    EvydLog.d(RunningSportBackgroundLocationService.tag, "createNotification sportId=${RunningSportBackgroundLocationService.sportId} ")
   val builder =  NotificationCompat.Builder(EvydEnvironment.getApp(), RunningSportBackgroundLocationService.CHANNEL_ID);
    builder.setContentTitle("mock message"); // 标题
    builder.setContentText("test for chat"); // 内容
    builder.setSmallIcon(R.mipmap.ic_notification); // App 的小图标
   builder.setColor(ContextCompat.getColor(App.app, com.welvolor.push.R.color.notification_icon_color)) // Setting the Icon tint
   // The user cannot swipe away an ongoing notification; it stays until code cancels it.
   builder.setOngoing(true)
    builder.setContentIntent(createPendingIntent())
    return builder.build();
}

private fun createPendingIntent(): PendingIntent {
    var jsonObject: JSONObject = JSONObject()
    var displayData: JSONObject  = JSONObject()
    displayData.put("type", "obdetia")
    displayData.put("name", "evydbh://page/im?params=%7B%22hcpId%22%3A%22000000000000000001%22%2C%22channelUrl%22%3A%22EXAMPLE_CHANNEL_URL%22%2C%22memberId%22%3A%2200000000-0000-0000-0000-000000000000%22%7D")
    // displayData is stored as a JSON string inside the outer object, not as a nested object, so
    // the receiver must parse it twice.
    jsonObject.put("displayData",displayData.toString())
    var intent = Intent(EvydEnvironment.getApp(), BHPushActivity::class.java)
    intent.putExtra("push_msg", jsonObject.toString())
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    val requestCode: Int = 1048848
    // With a fixed request code and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent and
    // replaces its extras. A mutability flag such as FLAG_IMMUTABLE is required when targeting API
    // 31 and later.
    var pendingIntent = PendingIntent.getActivity(
        App.app, requestCode, intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    return pendingIntent
}

@TargetApi(Build.VERSION_CODES.O)
private fun createNotificationChannel() {
    // Creating a channel whose id already exists does not fail; the system keeps the existing
    // channel and only updates its name and description.
    val channel = NotificationChannel(RunningSportBackgroundLocationService.CHANNEL_ID,
        "BNOTM SERVICE",
        NotificationManager.IMPORTANCE_DEFAULT)
    channel.description = "BNOTM SERVICE"
    EvydEnvironment.getApp().getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
}
