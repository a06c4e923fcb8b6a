/*
 * Follows a push from token to page under Robolectric. A returning user is logged in and brought
 * to the Flutter home, the messaging service gets a new token, and the test waits until the test
 * backend has recorded it. A data message is handed both to the service and as a RECEIVE
 * broadcast. Tapping the notification it shows must start BHPushActivity, which asks Dart for
 * forceUpdateCheck and starts the web page named in displayData. A second message with a
 * non-numeric msg_id must be shown and routed the same way.
 */
package egnc.moh.obdetia.push

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPUtils
import com.google.firebase.messaging.RemoteMessage
import com.ixsanex.mobile.route.flutterEngine
import com.welvolor.push.BHMessagingService
import com.welvolor.push.BHPushActivity
import egnc.moh.base.config.Constants
import egnc.moh.base.web.WebViewActivity
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** FCM's new token is registered for the user; a data message is shown; its tap opens the H5 page it names. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun aTokenIsRegisteredAndATappedMessageOpensItsPage() {
        // The first-install flag is set to false before the splash starts. The other tests that
        // build the Flutter home from the splash's next started intent do the same.
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        AppHost.logIn()
        AppHost.startSplash()
        Robolectric.buildActivity(BruneiFlutterActivity::class.java, AppHost.nextStarted()).setup() // the app is open on home
        val app = ApplicationProvider.getApplicationContext<App>()
        val fcm = Robolectric.buildService(BHMessagingService::class.java).create().get()

        fcm.onNewToken("fcm-token-1")
        val registrations = TestApp.BACKEND.account.pushRegistrations
        // The registration arrives asynchronously, so the backend's list is polled for this token
        // before the newest entry is checked field by field.
        AppHost.waitUntil("the registration") { registrations.any { it["token"] == "fcm-token-1" } }
        assertEquals(mapOf("token" to "fcm-token-1", "key" to "7123456", "os" to "android"), registrations.last())

        // FCM delivers a data message to the service and as the RECEIVE broadcast.
        val message = RemoteMessage(Bundle().apply {
            putString("msg_id", "42")
            putString("title", "Results ready")
            putString("body", "Your lab results are in")
            putString("displayData", """{"type":"h5","url":"https://h5.example/results"}""")
        })
        // Both delivery routes carry the same message. Looking it up by id 42 means the
        // notification id is expected to be the numeric msg_id.
        fcm.onMessageReceived(message)
        app.sendBroadcast(message.toIntent().setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName))
        AppHost.idle()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = notifications.getNotification(42)
        assertEquals("Results ready", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your lab results are in", shown.extras.getString(Notification.EXTRA_TEXT))

        // Robolectric records the activity the tap starts instead of launching it, so the test
        // takes the started intent back and builds BHPushActivity from it.
        shown.contentIntent.send()
        val tap = AppHost.nextStarted()
        assertEquals(BHPushActivity::class.java.name, tap.component?.className)
        Robolectric.buildActivity(BHPushActivity::class.java, tap).setup()
        AppHost.idle()

        // Each call that dartStandIn.received() lists is flattened to a "method arguments" string,
        // so forceUpdateCheck only has to appear somewhere in one of them.
        val asked = flutterEngine!!.dartExecutor.dartStandIn.received().map { "${it.method} ${it.arguments}" }
        assertTrue(asked.any { "forceUpdateCheck" in it })
        val page = AppHost.nextStarted()
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        assertEquals("https://h5.example/results", page.getStringExtra(Constants.WEB_LOAD_URL))
        // Opening the page must also remove notification 42.
        assertNull(notifications.getNotification(42))

        // a message whose msg_id is not a number is shown too, and its tap opens its page
        app.sendBroadcast(RemoteMessage(Bundle().apply {
            putString("msg_id", "msg-7f3a")
            putString("title", "Appointment moved")
            putString("body", "Your appointment is now at 10:00")
            putString("displayData", """{"type":"h5","url":"https://h5.example/appointment"}""")
        }).toIntent().setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName))
        AppHost.idle()
        // This msg_id is not a number, so the notification is found by its title instead of by id;
        // single fails if none or several match.
        val moved = notifications.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Appointment moved" }
        moved.contentIntent.send()
        Robolectric.buildActivity(BHPushActivity::class.java, AppHost.nextStarted()).setup()
        AppHost.idle()
        assertEquals("https://h5.example/appointment", AppHost.nextStarted().getStringExtra(Constants.WEB_LOAD_URL))
    }
}
