/*
 * Calls the CordovaPluginFloatService actions through CordovaPage.exec, the way a page's Cordova
 * call would. Each reply is checked to end with its callback id and a success text. After each
 * call, runNext runs the service intent that the call queued and hands it back, and the reminder
 * state is then checked: a given volume, a default volume, or quiet.
 */
package com.zb.floatservice

import android.content.Context
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import egnc.moh.base.web.floatservice.RemindService
import egnc.moh.obdetia.activity.CordovaPage
import egnc.moh.obdetia.nativeLib.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cordova half: the page's openRemindWithVolume, openRemind and closeRemind drive this reminder service. */
@RunWith(RobolectricTestRunner::class)
class CordovaRemindTest {

    @Test
    fun thePagesCallsStartAndStopTheReminder() {
        AppHost.startSplash()
        val page = CordovaPage()
        val service = RemindService(FloatService::class.java)
        // exec's answer is asserted non-null; the id passed in ("r1", "r2", "r3") is what shows up
        // at the start of the checked tail.
        fun call(action: String, id: String, args: String) = page.exec("CordovaPluginFloatService", action, id, args)!!

        assertTrue(call("openRemindWithVolume", "r1", "[9]").endsWith("r1 sopenRemind success"))
        // The single number in the args array, 9, reaches the service intent as INTENT_VOLUME.
        assertEquals(9, service.runNext().getIntExtra(FloatService.INTENT_VOLUME, 0))
        service.assertReminding(9)

        // no volume: half the music stream's range
        assertTrue(call("openRemind", "r2", "[]").endsWith("r2 sopenRemind success"))
        service.runNext()
        val audio = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Integer division, so with an odd maximum the expected volume rounds down.
        service.assertReminding(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2)

        assertTrue(call("closeRemind", "r3", "[]").endsWith("r3 scloseRemind success"))
        service.runNext()
        service.assertQuiet()
    }
}
