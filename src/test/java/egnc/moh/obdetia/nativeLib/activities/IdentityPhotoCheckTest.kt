package egnc.moh.obdetia.nativeLib.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.ResponseObservable
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.view.LoadingButton
import egnc.moh.base.view.MultiStateView
import egnc.moh.base.view.MultiStateView.ViewState
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.utils.CameraManager
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The photo-ID check from the authentication page: the server's ways are listed, the identity way
 * opens the OCR page, each side of the IC is taken on the camera page (the stand-in picture, turned by
 * its EXIF tag), uploaded, committed, and the result reaches the Flutter caller.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// ARouter keeps the context of the first test's app, so the test that navigates without one runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class IdentityPhotoCheckTest {

    /** An upright photo written as a camera does: the pixels lying sideways and an EXIF tag saying so. */
    private fun cameraPicture(file: File) {
        // The pixels are landscape, 1600 by 1200. With the ORIENTATION_ROTATE_90 tag set below,
        // the upright photo is 1200 wide by 1600 tall.
        val bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(200, 180, 160))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The tag is written after the JPEG is on disk, because ExifInterface edits an existing
        // file and saveAttributes writes it back.
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
    }

    @Test
    fun anIcIsPhotographedUploadedAndCommittedAndFlutterHearsTheResult() {
        AppHost.startSplash()
        AppHost.forgetStarted()
        val identity = TestApp.BACKEND.identity
        identity.addMember("m-7", "icNumber", "01234567")
        // Camera permission is granted to the application first, so the camera page can open
        // without asking for it.
        shadowOf(ApplicationProvider.getApplicationContext<App>()).grantPermissions(Manifest.permission.CAMERA)
        // Every shot the camera page takes is then the file cameraPicture writes.
        CameraManager.pictureSource = ::cameraPicture
        val answers = mutableListOf<Any?>()
        // Keyed by "flutter-1", the same value the route passes as key_flutter, so the entry
        // page's answer reaches this observer.
        ResponseObservable.getInstance().addObserver("flutter-1", object : ISchemeCallback {
            override fun onResult(schemeResponse: SchemeResponse) { answers += schemeResponse.data }
            override fun onError(code: Int, eror: Any?) { answers += "error $code" }
        })

        ARouter.getInstance().build("/main/obdetiaAuthenticationEntry").withString("memberId", "m-7")
            .withString("id_type", "icNumber").withString("key_flutter", "flutter-1").navigation()
        val entry = Robolectric.buildActivity(AuthenticationEntryActivity::class.java, nextStarted()).setup().get()
        val ways = entry.findViewById<RecyclerView>(R.id.rv_auth_methods_list)
        // The ways and the member both arrive from the backend after setup, so each has its own
        // wait before the rows are read.
        waitUntil("the ways") { ways.childCount == 2 }
        waitUntil("the member") { entry.findViewById<MultiStateView>(R.id.multiStateView).viewState == ViewState.CONTENT }
        AppHost.idle()
        val rows = (0 until 2).map { ways.getChildAt(it) }
        // The ways are listed in the order the server gives them: the identity document first.
        assertEquals(listOf("Identity document", "eDarussalam"), rows.map { it.findViewById<TextView>(R.id.tv_method_title).text.toString() })
        rows[0].findViewById<View>(R.id.ll_email_retrieval).performClick()

        val ocrIntent = nextStarted()
        val ocr = Robolectric.buildActivity(OCRRecognitionActivity::class.java, ocrIntent).setup().get()
        // The OCR page opens its session and loads the member's IC asynchronously, so the test
        // waits for both before taking the single session id.
        waitUntil("the OCR session and the member's IC") { identity.sessions.isNotEmpty() && ocr.findViewById<TextView>(R.id.tv_identify_card).text.contains("01234567") }
        AppHost.idle()
        val session = identity.sessions.keys.single()

        val shapes = mutableListOf<Double>()
        // Each slot is paired with the upload count expected after it (1, 2, 3), so each pass
        // waits for its own upload before the next photo is taken.
        for ((slot, uploaded) in listOf(R.id.view_front_identity to 1, R.id.view_back_identity to 2, R.id.view_hold_identity to 3)) {
            ocr.findViewById<View>(slot).findViewById<View>(R.id.iv_photo).performClick()
            // Closing the guide dialog starts the camera page, which nextStarted then takes.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_understand).performClick()
            val cameraIntent = nextStarted()
            val camera = Robolectric.buildActivity(CameraActivity::class.java, cameraIntent).setup().get()
            // Advances the main looper's clock by six seconds, so work the camera page delays runs
            // before the shutter is pressed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            camera.findViewById<View>(R.id.iv_take_photo).performClick()
            AppHost.idle()
            camera.findViewById<View>(R.id.iv_photo_sure).performClick()
            val shot = shadowOf(camera)
            assertEquals(0x1001, shot.resultCode)
            // Records width over height of the photo the camera page returns, for the shape checks
            // after the loop.
            BitmapFactory.decodeFile(shot.resultIntent.getStringExtra(CameraActivity.RESULT_PHOTO)).let { shapes += it.width.toDouble() / it.height }
            // The camera page's result is handed to the OCR page by hand, under the intent that
            // started it.
            shadowOf(ocr).receiveResult(cameraIntent, shot.resultCode, shot.resultIntent)
            waitUntil("upload $uploaded") { identity.uploadsOf(session).size == uploaded }
            AppHost.idle()
        }
        // both card sides come back cut to the guide box: a card 400:255, turned back to lie flat
        assertEquals(400.0 / 255, shapes[0], 0.02)
        // 400/255 is about 1.569 and the tolerance is 0.02; only the two card sides are checked,
        // not the handheld shot in shapes[2].
        assertEquals(400.0 / 255, shapes[1], 0.02)
        // Upload types follow the slot order: front, back, then handheld.
        assertEquals(listOf("ic_front", "ic_back", "ic_handheld"), identity.uploadsOf(session).map { it.imageType })
        assertTrue(identity.uploadsOf(session).all { it.size > 0 && it.certificateType == "icNumber" })

        val submit = ocr.findViewById<LoadingButton>(R.id.lb_submit)
        // Submit is enabled only once the uploads have been answered, so the test waits on its
        // state.
        waitUntil("the upload answers") { submit.isEnable }
        submit.performClick()
        AppHost.idle()
        // Submit opens a confirmation dialog tagged "simpleDialog"; its right option confirms the
        // commit.
        ocr.supportFragmentManager.findFragmentByTag("simpleDialog")!!.requireView()
            .findViewById<View>(R.id.tv_right_opt).performClick()
        waitUntil("the commit and the password page") { ocr.isFinishing }
        assertEquals(2, identity.commits.single()["status"])
        // Passing the OCR page's result back to the entry page is what makes it answer the Flutter
        // observer.
        shadowOf(entry).receiveResult(ocrIntent, shadowOf(ocr).resultCode, shadowOf(ocr).resultIntent)
        AppHost.idle()
        assertEquals(listOf<Any?>(true), answers)
        assertEquals(Activity.RESULT_OK, shadowOf(ocr).resultCode)
    }

    /**
     * Runs second under NAME_ASCENDING ("an…" sorts before "the…"), and passes the application
     * context to navigation itself.
     */
    @Test
    fun theTemplatePickedOnTheOcrPageIsTheOneTheNewSessionUses() {
        AppHost.startSplash()
        AppHost.forgetStarted()
        val identity = TestApp.BACKEND.identity
        // The backend outlives each test, so this member gets its own id and IC, and the sessions
        // below are filtered by memberId.
        identity.addMember("m-9", "icNumber", "07654321")
        ARouter.getInstance().build("/main/obdetiaAuthenticationEntry").withString("memberId", "m-9")
            .withString("id_type", "icNumber").withString("key_flutter", "flutter-2").navigation(ApplicationProvider.getApplicationContext<App>())
        val entry = Robolectric.buildActivity(AuthenticationEntryActivity::class.java, nextStarted()).setup().get()
        val ways = entry.findViewById<RecyclerView>(R.id.rv_auth_methods_list)
        waitUntil("the ways and the member") { ways.childCount == 2 && entry.findViewById<MultiStateView>(R.id.multiStateView).viewState == ViewState.CONTENT }
        AppHost.idle()
        ways.getChildAt(0).findViewById<View>(R.id.ll_email_retrieval).performClick()
        val ocr = Robolectric.buildActivity(OCRRecognitionActivity::class.java, nextStarted()).setup().get()
        val sessions = { identity.sessions.filterValues { it["memberId"] == "m-9" } }
        waitUntil("the OCR session and the member's IC") { sessions().isNotEmpty() && ocr.findViewById<TextView>(R.id.tv_identify_card).text.contains("07654321") }
        AppHost.idle()
        val first = sessions().keys.single()
        // The first session opens with template version "2020".
        assertEquals("2020", sessions()[first]!!["templateVersion"])

        // the user picks the new IC template on the wheel
        ocr.findViewById<View>(R.id.v_type).findViewById<View>(R.id.type_et_type_select).performClick()
        AppHost.idle()
        val picker = ShadowDialog.getLatestDialog()
        (picker.findViewById<ViewGroup>(R.id.optionspicker).getChildAt(0) as NumberPicker).value = 1
        picker.findViewById<View>(R.id.tv_confirm).performClick()
        waitUntil("the new OCR session") { sessions().size == 2 }
        AppHost.idle()
        // The session that isn't the first is the new one, and it carries template version "2022".
        assertEquals("2022", sessions().filterKeys { it != first }.values.single()["templateVersion"])
    }
}
