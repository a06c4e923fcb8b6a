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

    /**
     * Play services as the host has them: the package installed and signed with the certificate the client
     * library accepts for it (read from the library itself), so GoogleApiAvailability reports it present.
     */
    fun installPlayServices() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val certs = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza").apply { isAccessible = true }
            .get(null) as Array<*>
        val wrapped = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzd").apply { isAccessible = true }
            .invoke(certs[0])
        val cert = com.google.android.gms.dynamic.ObjectWrapper.unwrap(wrapped as com.google.android.gms.dynamic.IObjectWrapper) as ByteArray
        val info = android.content.pm.PackageInfo().apply {
            packageName = "com.google.android.gms"
            longVersionCode = 250000000L
            @Suppress("DEPRECATION")
            versionCode = 250000000
            @Suppress("DEPRECATION")
            signatures = arrayOf(android.content.pm.Signature(cert))
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = true }
        }
        shadowOf(app.packageManager).installPackage(info)
        println("PLAY " + runCatching { com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app) })
    }

    /** Polls (idling the main looper) until the condition holds, for at most 20 s. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            Thread.sleep(100)
            idle()
        }
        throw AssertionError("timed out waiting for $what")
    }
}
