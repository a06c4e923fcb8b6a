package egnc.moh.obdetia.nativeLib

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.mobile.route.android.FlutterIntentBuilder
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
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

    /** Starts the manifest's launcher and lets the Dart stand-in make its start handshake. */
    fun startSplash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        return splash
    }

    /** The route a Flutter page container was opened with. */
    fun containerRoute(intent: Intent): String {
        assertEquals(BruneiFlutterActivity::class.java.name, intent.component?.className)
        return intent.getStringExtra(FlutterIntentBuilder.extraRouteName)!!
    }

    /** Waits (up to 10 s) for work on other threads, such as a server reply, to show its effect. */
    fun waitUntil(what: String, done: () -> Boolean) {
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting until $what")
    }
}
