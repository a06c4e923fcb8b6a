/*
 * Navigates to the card-version page with ID type, member and card extras, chooses the version
 * under view_bottom and continues, then builds the OCR page from the Intent that was started. The
 * test asserts that this Intent carries template 1 along with the member and the ID type. It also
 * asserts that creating the OCR activity opens exactly one session on the identity backend, tied
 * to m-5.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.view.View
import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The card-version page passes its extras and the chosen template on to the OCR page, which opens a session for the member. */
@RunWith(RobolectricTestRunner::class)
class SelectVersionTest {

    @Test
    fun theChosenVersionReachesOcrWithTheExtras() {
        AppHost.startSplash()
        AppHost.forgetStarted()
        TestApp.BACKEND.identity.addMember("m-5", "icNumber", "01234567")
        ARouter.getInstance().build("/main/page_select_version").withString("id_type", "icNumber")
            .withString("member_id", "m-5").withString("card_number", "01234567").navigation()
        val page = Robolectric.buildActivity(SelectVersionActivity::class.java, nextStarted()).setup().get()
        // Clicking view_bottom chooses the version that the asserts below expect to arrive as
        // template 1.
        page.findViewById<View>(R.id.view_bottom).performClick()
        page.findViewById<View>(R.id.lb_next).performClick()

        val ocrIntent = nextStarted()
        assertEquals(OCRRecognitionActivity::class.java.name, ocrIntent.component?.className)
        // The default of -1 makes a missing template extra fail the assert instead of matching.
        assertEquals(1, ocrIntent.getIntExtra("template", -1))
        assertEquals("m-5", ocrIntent.getStringExtra("member_id"))
        assertEquals("icNumber", ocrIntent.getStringExtra("id_type"))
        Robolectric.buildActivity(OCRRecognitionActivity::class.java, ocrIntent).setup()
        waitUntil("the OCR session") { TestApp.BACKEND.identity.sessions.isNotEmpty() }
        // values.single() also proves that only one session was opened for this single page start.
        assertEquals("m-5", TestApp.BACKEND.identity.sessions.values.single()["memberId"])
        // Lets the OCR page's remaining queued work run before the test ends.
        AppHost.idle()
    }
}
