/*
 * Sends float_service calls with an action and options, each of which queues an intent for the
 * reminder service. runNext runs these intents one at a time, and the reminder state is checked
 * after each. A notification schedule answers code 0 with an empty schedule object and takes a
 * "LocalNotification" wake lock exactly once, which is no longer held afterwards.
 */
package egnc.moh.base.web

import android.content.Context
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import egnc.moh.base.web.BridgePage.Companion.data
import egnc.moh.base.web.BridgePage.Companion.json
import egnc.moh.base.web.floatservice.FloatService
import egnc.moh.base.web.floatservice.RemindService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** The float_service and notification executors answer the page's callback and reach the service and the screen. */
@RunWith(RobolectricTestRunner::class)
class BridgeExecutorsTest {

    @Test
    fun floatServiceRemindsAndNotificationWakesTheScreen() {
        val page = BridgePage()
        val service = RemindService(FloatService::class.java)
        val open = page.call("float_service", json("""{"action":"openRemindWithVolume","options":{"volume":6}}"""))
        // The reply's payload is keyed by the action's name.
        assertEquals("openRemind success", data(open).getString("openRemindWithVolume"))
        assertEquals(6, service.runNext().getIntExtra(FloatService.INTENT_VOLUME, 0))
        service.assertReminding(6)
        // no volume: half the music stream's range
        page.call("float_service", json("""{"action":"openRemind"}"""))
        service.runNext()
        val audio = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        service.assertReminding(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2)
        assertEquals("closeRemind success", data(page.call("float_service", json("""{"action":"closeRemind"}"""))).getString("closeRemind"))
        // Closing arrives as an INTENT_FLAG_STOP intent rather than as a volume.
        assertEquals(FloatService.INTENT_FLAG_STOP, service.runNext().getIntExtra(FloatService.INTENT_FLAG, 0))
        service.assertQuiet()
        // a result for a request code with no executor left finds none
        assertNull(egnc.moh.base.web.executor.ActionExecutorCacheManager.remove(-1))

        val schedule = page.call("notification", json("""{"action":"schedule","options":{"id":1,"title":"Take your medicine"}}"""))
        assertEquals(0, schedule.getInt("code"))
        // The schedule answer is an empty object.
        assertEquals(0, data(schedule).getJSONObject("schedule").length())
        val wake = shadowOf(ShadowPowerManager.getLatestWakeLock())
        assertEquals("LocalNotification", wake.tag)
        // Held exactly once, and the next line shows it released by the time the call has
        // returned.
        assertEquals(1, wake.timesHeld)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
