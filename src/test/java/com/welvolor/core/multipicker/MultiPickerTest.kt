/*
 * Drives the common/multiPicker route end to end under Robolectric with native graphics. The route
 * call starts MultiPickerActivityNew, which launches the system photo picker, and the test feeds
 * back two generated JPEGs as a ClipData result. It then checks the JSON beans that the callback
 * receives. Order matters: the route is handled before the activity is built, and the picker
 * result is delivered before the test waits on answers.
 */
package com.welvolor.core.multipicker

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.obdetia.nativeLib.AppHost
import java.io.File
import java.net.URLEncoder
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** common/multiPicker opens the system photo picker for maxCount items and answers GalleryBeans. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MultiPickerTest {

    /**
     * Holds whatever the callback delivers: the response data on success, or the bare error code
     * on failure. One list records both outcomes, so the test can require exactly one answer.
     */
    private val answers = mutableListOf<Any?>()
    private val caller = object : ISchemeCallback {
        override fun onResult(schemeResponse: SchemeResponse) { answers += schemeResponse.data }
        override fun onError(code: Int, eror: Any?) { answers += code }
    }

    @Test
    fun picturesPickedInTheSystemPickerComeBackAsGalleryBeans() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The splash is started first so the app is running before the route is handled.
        AppHost.startSplash()
        // Params travel as URL-encoded JSON in the query string, and maxCount 2 is the maximum the
        // picker intent must carry.
        val params = URLEncoder.encode("""{"type":"image","maxCount":2}""", "UTF-8")
        Router.getInstance().handle("evydbh://common/multiPicker?params=$params", caller)

        // The route only leads to a recorded start intent. The test takes that intent from AppHost
        // and builds the activity itself, and setup drives it through create, start and resume.
        val screen = Robolectric.buildActivity(MultiPickerActivityNew::class.java, AppHost.nextStarted(MultiPickerActivityNew::class.java)).setup().get()
        // The shadow returns the activity launched for a result, so no real picker runs.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.action)
        assertEquals(2, pick.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        // The picker hands back two pictures as content uris.
        val uris = listOf(640 to 480, 300 to 600).mapIndexed { i, (w, h) ->
            val file = File(app.getExternalFilesDir("uploadCamera"), "picked$i.jpg")
            // Each file is a solid red bitmap of the listed size saved as JPEG at quality 90, so
            // the answer's sizes can be checked against 640x480 and 300x600.
            file.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // The file is shared through the app's FileProvider authority so the result carries
            // content uris; getUriForFile throws if the file lies outside the provider's
            // configured paths.
            FileProvider.getUriForFile(app, "${app.packageName}.camera_gallery_file_provider", file)
        }
        val result = Intent().apply {
            // Multiple selections come back in clipData rather than in the intent data. The first
            // uri starts the clip and the second is appended, which keeps picking order.
            clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        }
        // Passing the same request intent through the shadow routes the OK result to the
        // activity's result handling.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, result)

        // The test waits, under a label, until the callback has added something to the list,
        // because the answer is not required to arrive synchronously.
        AppHost.until("the answer") { answers.isNotEmpty() }
        // single() fails if the callback fired more than once; the success data is a JSON array
        // string of beans.
        val beans = JSONArray(answers.single() as String)
        assertEquals(2, beans.length())
        val first = beans.getJSONObject(0)
        assertEquals("image", first.getString("type"))
        assertEquals("image/jpeg", first.getString("mimeType"))
        // Flattens width and height of both beans in order, which also checks picking order:
        // 640x480 first, then 300x600.
        assertEquals(listOf(640, 480, 300, 600), (0..1).flatMap { listOf(beans.getJSONObject(it).getInt("width"), beans.getJSONObject(it).getInt("height")) })
        // The reported length must match the bytes actually on disk at the reported path.
        assertTrue(File(first.getString("path")).length() == first.getLong("length"))
        // The thumbnail written for the bean must exist at its reported path.
        assertTrue(File(first.getString("thumbPath")).exists())
        // The picker screen finishes itself once it has answered.
        assertTrue(screen.isFinishing)
    }
}
