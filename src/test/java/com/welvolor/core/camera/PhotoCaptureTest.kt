/*
 * Runs the common/photo scheme with the camera end to end under Robolectric. The route starts
 * CameraGalleryActivity, which asks for an image capture with an output Uri. The test writes a
 * large sideways JPEG with an EXIF rotation to that Uri's file, returns RESULT_OK and waits for
 * the scheme callback. The local file in the answer must then be a JPEG that is taller than wide
 * and smaller than the capture, and the backend's stored copy must match it byte for byte. NATIVE
 * graphics mode makes Bitmap encoding and decoding work on real pixels.
 */
package com.welvolor.core.camera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import java.io.File
import java.net.URLEncoder
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** common/photo with the camera: the picture comes back upright, compressed and uploaded. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoCaptureTest {

    /**
     * Collects data from onResult, or the code from onError. A failure therefore shows up as an
     * Int and fails the Map cast below.
     */
    private val answers = mutableListOf<Any?>()
    private val caller = object : ISchemeCallback {
        override fun onResult(schemeResponse: SchemeResponse) { answers += schemeResponse.data }
        override fun onError(code: Int, eror: Any?) { answers += code }
    }

    @Test
    fun aCameraPictureIsTurnedUprightCompressedAndUploaded() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // CAMERA is granted before the route runs; the test never answers a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        AppHost.startSplash()
        // params is URL-encoded JSON. Type camera leads to the capture intent asserted below, and
        // module food must come back in the stored fields.
        val params = URLEncoder.encode("""{"type":"camera","module":"food"}""", "UTF-8")
        Router.getInstance().handle("evydbh://common/photo?params=$params", caller)

        val screen = Robolectric.buildActivity(CameraGalleryActivity::class.java, AppHost.nextStarted(CameraGalleryActivity::class.java)).setup().get()
        val capture = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera app writes a landscape picture taken with the phone held upright (EXIF: turn 90°).
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Random pixels compress poorly, which gives the size comparison below its meaning. Or-ing
        // with 0xFF shl 24 sets the ARGB_8888 alpha byte, so every pixel is opaque.
        val picture = Bitmap.createBitmap(IntArray(2000 * 1500) { Random.nextInt() or (0xFF shl 24) }, 2000, 1500, Bitmap.Config.ARGB_8888)
        // The file is found by the output Uri's last path segment, inside the activity's
        // uploadCamera external directory.
        val taken = File(screen.getExternalFilesDir("uploadCamera"), output.lastPathSegment!!)
        // Quality 100 keeps the capture large, so a recompressed copy should be smaller.
        taken.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(taken.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, Intent())

        // Polls until the scheme callback has added something; the label names what was awaited.
        AppHost.until("the answer") { answers.isNotEmpty() }
        val answer = answers.single() as Map<*, *>
        val local = File(answer["localPath"] as String)
        // inJustDecodeBounds fills in only the size and MIME type, without decoding pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(local.path, bounds)
        assertEquals("image/jpeg", bounds.outMimeType)
        // The picture was written 2000 wide by 1500 high, so a height above the width shows the
        // turn was applied to the pixels.
        assertTrue("upright: ${bounds.outWidth}x${bounds.outHeight}", bounds.outHeight > bounds.outWidth)
        assertTrue(local.length() < taken.length())
        // The answer's fileKey indexes the backend's stored files; a missing key fails on the !!.
        val stored = TestApp.BACKEND.media.files[answer["fileKey"]]!!
        assertArrayEquals(local.readBytes(), stored.bytes)
        assertEquals("food", stored.fields["module"])
        // The activity must finish once it has answered.
        assertTrue(screen.isFinishing)
    }
}
