package egnc.moh.obdetia.nativeLib

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.mobile.route.android.FlutterIntentBuilder
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import egnc.moh.obdetia.nativeLib.activities.DeepLinkActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Drives the app the way a user does, from the launcher, under Robolectric. */
object AppHost {

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** The next activity started; ARouter's interceptors run on its own threads first, so it waits a little. */
    fun nextStarted(): Intent {
        val app = shadowOf(ApplicationProvider.getApplicationContext<App>())
        repeat(100) {
            app.nextStartedActivity?.let { return it }
            Thread.sleep(50)
            idle()
        }
        throw AssertionError("no activity was started")
    }

    /** The next activity started of the given class (others started before it are passed over). */
    fun nextStarted(activity: Class<*>): Intent {
        val app = shadowOf(ApplicationProvider.getApplicationContext<App>())
        repeat(200) {
            val intent = app.nextStartedActivity
            if (intent?.component?.className == activity.name) return intent
            if (intent == null) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
        }
        throw AssertionError("${activity.simpleName} was not started")
    }

    /** Waits (on real threads, moving the main looper on by 100 ms a turn) until the condition holds. */
    fun until(what: String, condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Starts the manifest's launcher and lets the Dart stand-in make its start handshake. */
    fun startSplash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        return splash
    }

    /** Starts the app and brings up the page the splash opens, so that a page of the app is on top. */
    fun startToFirstPage(): android.app.Activity {
        startSplash()
        val first = nextStarted()
        @Suppress("UNCHECKED_CAST")
        val page = Class.forName(first.component!!.className) as Class<android.app.Activity>
        return Robolectric.buildActivity(page, first).setup().get()
    }

    /** The route a Flutter page container was opened with. */
    fun containerRoute(intent: Intent): String {
        assertEquals(BruneiFlutterActivity::class.java.name, intent.component?.className)
        return intent.getStringExtra(FlutterIntentBuilder.extraRouteName)!!
    }

    /** Polls (idling the main looper) until cond holds; background work runs on real threads. */
    fun waitUntil(what: String, seconds: Int = 20, cond: () -> Boolean) {
        repeat(seconds * 10) {
            if (cond()) return
            Thread.sleep(100)
            idle()
        }
        throw AssertionError("timed out waiting for $what; the backend got " + TestApp.BACKEND.received().map { "${it.method} ${it.path}" })
    }

    /** Waits for the page the splash opens and forgets it and any other start so far, so nextStarted() sees the next one. */
    fun forgetStarted() {
        nextStarted()
        val app = shadowOf(ApplicationProvider.getApplicationContext<App>())
        idle()
        while (app.nextStartedActivity != null) { }
    }

    /** The laid-out row of a form list whose name label (tv_item_name or type_tv_item_name) reads title. */
    fun row(list: androidx.recyclerview.widget.RecyclerView, title: String): android.view.View {
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            val name = row.findViewById<android.widget.TextView>(R.id.tv_item_name)
                ?: row.findViewById<android.widget.TextView>(R.id.type_tv_item_name)
            if (name?.text?.toString() == title) return row
        }
        throw AssertionError("no row $title")
    }

    /** Logs in a user the backend issued a token for, as the login pages leave them; returns the token. */
    fun logIn(): String {
        val token = TestApp.BACKEND.account.issue(
            mapOf("userId" to "u-1", "memberId" to "m-1", "mobile" to "7123456", "regionCode" to "673"))
        val user = egnc.moh.base.database.login.UserInfo()
            .apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        egnc.moh.base.account.AccountManager.getInstance()
            .saveUserData(egnc.moh.base.account.model.Model.UserData("SUCCESS", token, user, null))
        return token
    }

    /** The link a browser hands over, resolved through the manifest's intent filter as Android would. */
    fun openLink(link: String) {
        val app = ApplicationProvider.getApplicationContext<App>()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val resolved = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(DeepLinkActivity::class.java.name, resolved.name)
        intent.setClassName(resolved.packageName, resolved.name)
        Robolectric.buildActivity(DeepLinkActivity::class.java, intent).setup()
        idle()
    }
}
