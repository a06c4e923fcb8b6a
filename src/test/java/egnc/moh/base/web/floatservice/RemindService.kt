/*
 * Hands commands the app queued for a service to a real instance of it, then inspects that
 * instance and the platform shadows. runNext must be called before either assertion, because both
 * read the service built there.
 */
package egnc.moh.base.web.floatservice

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Vibrator
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

/** Runs the start/stop commands that reached one of the two reminder services, and reads the device's state. */
class RemindService<T : Service>(private val type: Class<T>) {

    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Built on the first runNext and kept, so a later stop command reaches the same instance whose
     * player was started.
     */
    private var controller: ServiceController<T>? = null

    init {
        // the device's media framework: every sound plays for a second
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /** The command the app sent to the service, run by the service. */
    fun runNext(): Intent {
        val intent = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(type.name, intent.component?.className)
        val c = controller ?: Robolectric.buildService(type, intent).create().also { controller = it }
        c.withIntent(intent).startCommand(0, 1)
        return intent
    }

    /**
     * Reads the service's private mediaPlayer field by reflection; it fails with a null error if
     * no command has been run yet.
     */
    private fun player() = type.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(controller!!.get()) as MediaPlayer

    fun assertReminding(volume: Int) {
        assertTrue(player().isPlaying && player().isLooping)
        // The requested volume is checked on the music stream.
        assertEquals(volume, (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    fun assertQuiet() {
        // Stopping is checked only as the player no longer playing and the vibrator off; the wake
        // lock is not checked here.
        assertFalse(player().isPlaying)
        assertFalse(shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
    }
}
