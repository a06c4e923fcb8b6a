/*
 * Drives five bridge groups through a fresh BridgePage, each from the page's side. A call is sent,
 * any activity the bridge starts for a result is answered the way the platform app would answer
 * it, and the JSON the page's callback received is checked. Calls that finish at once use call.
 * Calls that open another activity first record the last evaluated script, then send, answer the
 * started intent, and wait with answer for a newer callback. Robolectric shadows supply the media
 * retriever, camera, notification manager and package manager.
 */
package egnc.moh.base.web

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import egnc.moh.base.web.BridgePage.Companion.data
import egnc.moh.base.web.BridgePage.Companion.json
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The video editor, media capture, brightness, badge and share groups answer the page's callback with their result. */
@RunWith(RobolectricTestRunner::class)
class BridgeMediaToolsTest {

    /** The page the call started for a result (the launcher's own start, opened on a thread, is passed over). */
    private fun startedForResult(page: BridgePage, what: (ShadowActivity.IntentForResult) -> Boolean) =
        generateSequence { shadowOf(page.activity).nextStartedActivityForResult }.first(what)

    @Test
    fun videoEditorAnswersTheVideoInfo() {
        val page = BridgePage()
        val video = File(page.activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(2048)) }
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
        // Duration is registered in milliseconds, and the answer is expected in seconds, so 4500
        // must come back as 4.5.
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4500")
        val info = data(page.call("video_editor", json("""{"action":"getVideoInfo","options":{"fileUri":"file://${video.path}"}}""")))
        assertEquals(1280, info.getInt("width"))
        assertEquals(720, info.getInt("height"))
        assertEquals(4.5, info.getDouble("duration"), 0.001)
        // No size metadata is registered, so the expected 2048 is the byte count written to the
        // file above.
        assertEquals(2048, info.getLong("size"))

        // a file the platform's retriever rejects (on a device: one that is missing) answers -1
        val missing = File(page.activity.cacheDir, "gone.mp4").path
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), IllegalArgumentException("no such file"))
        // A failed read is checked on its code alone, with no data.
        assertEquals(-1, page.call("video_editor", json("""{"action":"getVideoInfo","options":{"fileUri":"file://$missing"}}""")).getInt("code"))
    }

    @Test
    fun mediaCaptureAnswersThePictureTheCameraTook() {
        val page = BridgePage()
        // Recorded before sending, because the camera result arrives later and answer must pass
        // over any callback script that was already on the page.
        val before = page.page.lastEvaluatedJavascript
        page.send("media_capture", json("""{"action":"captureImage"}"""))
        // startedForResult drains the started-activity queue until it finds the capture intent,
        // skipping anything started earlier.
        val camera = startedForResult(page) { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // EXTRA_OUTPUT is where the camera app writes its picture; its last segment is used as the
        // file name under cacheDir/share.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(File(page.activity.cacheDir, "share"), output.lastPathSegment!!).writeBytes(ByteArray(512))
        // RESULT_OK with no data intent, so the picture can reach the bridge only through the
        // output file written above.
        shadowOf(page.activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // files is an array; the single capture is its first entry, named after the output file
        // and sized from the 512 bytes written.
        val file = data(page.answer("media_capture", before)).getJSONArray("files").getJSONObject(0)
        assertEquals(output.lastPathSegment, file.getString("name"))
        assertEquals(512, file.getLong("size"))
    }

    @Test
    fun brightnessSetsAndReadsTheWindow() {
        val page = BridgePage()
        // A code of 0 marks success, and 0.25 lies in the window's brightness range of 0 to 1.
        assertEquals(0, page.call("brightness", json("""{"action":"setBrightness","options":{"value":0.25}}""")).getInt("code"))
        assertEquals(0.25f, page.activity.window.attributes.screenBrightness, 0.001f)
        // The read answers under the key getBrightness and is expected to match what set wrote to
        // the window.
        assertEquals(0.25, data(page.call("brightness", json("""{"action":"getBrightness"}"""))).getDouble("getBrightness"), 0.001)
    }

    @Test
    fun badgeSetsTheIconCount() {
        val page = BridgePage()
        // set answers with the count it stored.
        assertEquals(3, data(page.call("badge", json("""{"action":"set","badge":3}"""))).getInt("badge"))
        assertEquals(3, data(page.call("badge", json("""{"action":"get"}"""))).getInt("badge"))
        val notifications = shadowOf(page.activity.getSystemService(NotificationManager::class.java))
        // The count must appear as the number on exactly one notification in the badge channel;
        // single fails if there are none or several.
        assertEquals(3, notifications.allNotifications.single { it.channelId == "badge" }.number)
        // clear answers only a code; the get below and the notification check confirm the count is
        // back to 0 and the badge notification is gone.
        assertEquals(0, page.call("badge", json("""{"action":"clear"}""")).getInt("code"))
        assertEquals(0, data(page.call("badge", json("""{"action":"get"}"""))).getInt("badge"))
        assertTrue(notifications.allNotifications.none { it.channelId == "badge" })
    }

    @Test
    fun shareOpensTheChosenAppAndAnswersOnReturn() {
        val page = BridgePage()
        // Only this package is installed, so of the two names asked about below, only the first
        // should report true.
        shadowOf(page.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.whatsapp"; applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp" }
        })
        // share_app_installed takes a bare array of app names and answers a JSON array string with
        // one boolean per name, in the same order.
        assertEquals("[true,false]", page.call("share_app_installed", JSONArray(listOf("whatsapp", "facebook"))).getString("data"))

        val before = page.page.lastEvaluatedJavascript
        // share takes the app name, then an options object whose url becomes the shared text.
        page.send("share", JSONArray(listOf("whatsapp", json("""{"url":"https://example.org/r/1"}"""))))
        // The share goes out wrapped in a chooser started for a result, and request code 4103 is
        // expected on it.
        val started = startedForResult(page) { it.intent.action == Intent.ACTION_CHOOSER }
        assertEquals(4103, started.requestCode)
        val sent = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("https://example.org/r/1", sent.getStringExtra(Intent.EXTRA_TEXT))
        // Returning RESULT_OK for the chooser releases the share callback, whose data is the
        // string true.
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        val shared = page.answer("share", before)
        assertEquals(0, shared.getInt("code"))
        assertEquals("true", shared.getString("data"))
    }
}
