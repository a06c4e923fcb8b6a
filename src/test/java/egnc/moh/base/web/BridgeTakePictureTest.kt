/*
 * Follows takePicture from the permission dialog to the resized picture. The dialog is Compose
 * content, so an empty compose rule finds its title and clicks its confirm button. The camera
 * intent is then drained from the started activities, and an 80 by 60 JPEG is written where
 * EXTRA_OUTPUT points. GraphicsMode NATIVE provides real bitmap encoding and decoding, which the
 * size check depends on.
 */
package egnc.moh.base.web

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import egnc.moh.base.web.BridgePage.Companion.json
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** takePicture asks for the camera through the permission dialog, then answers the picture the camera app took. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BridgeTakePictureTest {

    /**
     * The rule is empty because the Compose content lives in the activity BridgePage builds, not
     * in one the rule sets up.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun takePictureAnswersThePictureScaledToTheTarget() {
        val page = BridgePage()
        val before = page.page.lastEvaluatedJavascript
        // targetWidth is 40 with no targetHeight, so the 80 by 60 picture written below should
        // scale by half to 40 by 30, keeping its aspect ratio.
        page.send("takePicture", json("""{"quality":80,"destinationType":1,"targetWidth":40}"""))
        AppHost.idle()
        compose.onNodeWithText(page.activity.getString(R.string.permission_dialog_camera_audio_title)).assertExists()
        compose.onNodeWithText(page.activity.getString(R.string.permission_dialog_btn_sure)).performClick()
        AppHost.idle()

        // the camera app writes its picture to the output it was given
        val camera = generateSequence { shadowOf(page.activity).nextStartedActivityForResult }
            .first { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(File(page.activity.cacheDir, "share"), output.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // RESULT_OK with no data intent: the bridge can find the picture only in the output file.
        shadowOf(page.activity).receiveResult(camera.intent, Activity.RESULT_OK, null)

        val answer = page.answer("takePicture", before)
        assertEquals(0, answer.getInt("code"))
        // data is a URI string; the file at its path is decoded so its stored dimensions can be
        // checked.
        val picture = BitmapFactory.decodeFile(Uri.parse(answer.getString("data")).path)
        assertEquals(40, picture.width)
        assertEquals(30, picture.height)
    }
}
