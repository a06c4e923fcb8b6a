/*
 * Drives the reminder through its scheme links and checks the outcome on the service that receives
 * the commands: each link is processed, the main looper is idled so the app's start request is
 * queued, and RemindService then runs that command and reads the device's sound, vibration and
 * wake-lock state.
 */
package egnc.moh.base.web.floatservice

import android.net.Uri
import com.welvolor.mobile.scheme.EVYDScheme
import egnc.moh.obdetia.nativeLib.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** evydbh://pushRemind/start with a sound volume starts the reminder (sound, vibration, wake); pushRemind/stop stops it. */
@RunWith(RobolectricTestRunner::class)
class PushRemindTest {

    @Test
    fun startRemindsAtTheGivenVolumeAndStopSilences() {
        AppHost.startSplash()
        val service = RemindService(FloatService::class.java)
        EVYDScheme.getInstance().process("evydbh://pushRemind/start?params=" + Uri.encode("""{"sound":{"volume":7}}"""), null)
        AppHost.idle()
        // The volume 7 from the link's params must arrive in the command's extras.
        assertEquals(7, service.runNext().getIntExtra(FloatService.INTENT_VOLUME, 0))
        service.assertReminding(7)

        EVYDScheme.getInstance().process("evydbh://pushRemind/stop", null)
        AppHost.idle()
        assertEquals(FloatService.INTENT_FLAG_STOP, service.runNext().getIntExtra(FloatService.INTENT_FLAG, 0))
        service.assertQuiet()
    }
}
