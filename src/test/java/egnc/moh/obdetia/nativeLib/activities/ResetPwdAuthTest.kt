/*
 * Opens the ID page of the reset flow with member, card, Flutter key and agreement extras, fills
 * its RecyclerView form through the dialogs the form pops up, and submits it. The checks cover
 * three sides at once. The OCR Intent must carry the ID type and the passed-through extras.
 * dartStandIn must have received exactly one goCertify.result event with the typed ID. The
 * identity backend must have stored the birth date confirmed in the date dialog. The 2000dp-tall
 * screen qualifier lets the RecyclerView lay out all its rows at once, since it only creates views
 * for rows that fit on screen.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.view.MultiStateView
import egnc.moh.base.view.MultiStateView.ViewState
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The ID page of the reset flow checks the typed ID with the server, tells Flutter, and goes on to OCR with its extras. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ResetPwdAuthTest {

    @Test
    fun aCheckedIdGoesOnToOcr() {
        AppHost.startSplash()
        // Used in place of reading the splash's Intent with nextStarted(), so that the next Intent
        // read below is the one this navigation starts.
        AppHost.forgetStarted()
        // The backend record for m-6 holds the same ID type and number that the form sends.
        TestApp.BACKEND.identity.addMember("m-6", "icNumber", "01234567")
        ARouter.getInstance().build("/main/reset_pwd_auth").withString("member_id", "m-6").withString("card_number", "01234567")
            .withString("key_flutter", "flutter-3").withInt("show_agreement", 1).navigation()
        val page = Robolectric.buildActivity(ResetPwdAuthenticateActivity::class.java, nextStarted()).setup().get()
        val form = page.findViewById<RecyclerView>(R.id.rv_info)
        // The form only exists once the MultiStateView has switched from loading to content, that
        // is, once the member has been fetched.
        waitUntil("the member") { page.findViewById<MultiStateView>(R.id.multiStateView).viewState == ViewState.CONTENT }
        AppHost.idle()

        // The type selector opens a dialog; confirming it without changing the choice keeps the
        // default type, which the OCR extras then show as icNumber.
        form.findViewById<View>(R.id.type_et_type_select).performClick()
        AppHost.idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        AppHost.idle()
        form.findViewById<EditText>(R.id.et_item_content).setText("01234567")
        // The birth-date row is found by its localized title because it uses the same
        // et_item_content id as the ID row, and findViewById on the form alone returns the first
        // match, the ID number field.
        val birth = ResourceManager.getString(page, R.string.title_birth_date_signup)
        (0 until form.childCount).map { form.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_item_name)?.text?.toString() == birth }
            .findViewById<View>(R.id.et_item_content).performClick()
        AppHost.idle()
        // The date dialog is confirmed unchanged, and the date it offers is the 1990-01-01 that
        // the last assert finds stored on the backend.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        form.findViewById<View>(R.id.btn_signup).performClick()

        val ocr = nextStarted()
        assertEquals(OCRRecognitionActivity::class.java.name, ocr.component?.className)
        assertEquals("icNumber", ocr.getStringExtra("id_type"))
        assertEquals("m-6", ocr.getStringExtra("member_id"))
        assertEquals("flutter-3", ocr.getStringExtra("key_flutter"))
        assertEquals(1, ocr.getIntExtra("show_agreement", 0))
        // Only flutter_event calls are kept; single() fails if goCertify.result was sent not at
        // all or more than once.
        val told = flutterEngine!!.dartExecutor.dartStandIn.received().filter { it.method == "flutter_event" }
            .map { it.arguments as Map<*, *> }.single { it["name"] == "goCertify.result" }
        assertEquals(mapOf("idType" to "icNumber", "idNumber" to "01234567"), told["params"])
        assertEquals("1990-01-01", TestApp.BACKEND.identity.members["m-6"]!!["birthdate"])
    }
}
