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

    /** The next activity of this class started; others started before it (the splash's own) are skipped. */
    fun nextStarted(type: Class<*>): Intent {
        repeat(20) { nextStarted().let { if (it.component?.className == type.name) return it } }
        throw AssertionError("no ${type.name} was started")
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
}
