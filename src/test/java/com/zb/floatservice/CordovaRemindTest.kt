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
        fun call(action: String, id: String, args: String) = page.exec("CordovaPluginFloatService", action, id, args)!!

        assertTrue(call("openRemindWithVolume", "r1", "[9]").endsWith("r1 sopenRemind success"))
        assertEquals(9, service.runNext().getIntExtra(FloatService.INTENT_VOLUME, 0))
        service.assertReminding(9)

        // no volume: the service's 50, which the device caps at its maximum
        assertTrue(call("openRemind", "r2", "[]").endsWith("r2 sopenRemind success"))
        service.runNext()
        val audio = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        service.assertReminding(minOf(50, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)))

        assertTrue(call("closeRemind", "r3", "[]").endsWith("r3 scloseRemind success"))
        service.runNext()
        service.assertQuiet()
    }
}
