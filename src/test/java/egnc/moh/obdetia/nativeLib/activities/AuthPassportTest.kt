package egnc.moh.obdetia.nativeLib.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.row
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The passport page checks the passport with the server; a match goes on to the OCR page as a passport check. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AuthPassportTest {

    @Test
    fun aPassportThatMatchesTheRecordGoesOnToOcr() {
        AppHost.startSplash()
        AppHost.forgetStarted()
        // The record holds passport P1234567, so the first try with P7654321 is refused and the
        // second, with P1234567, matches.
        TestApp.BACKEND.identity.addMember("m-9", "icNumber", "01234567").apply {
            put("passport", "P1234567"); put("gender", "Female"); put("birthdate", "1990-01-01")
        }
        ARouter.getInstance().build("/main/page_auth_passport").withString("member_id", "m-9")
            .withString("card_number", "01234567").navigation()
        val page = Robolectric.buildActivity(AuthPassportActivity::class.java, nextStarted()).setup().get()
        AppHost.idle()
        val form = page.findViewById<RecyclerView>(R.id.rv_content)
        // Row titles are read from the app's resources, so the row search uses the same strings
        // the page shows.
        val text = { id: Int -> ResourceManager.getString(page, id) }

        row(form, text(R.string.passport_number)).findViewById<EditText>(R.id.et_item_content).setText("P7654321")
        row(form, text(R.string.title_gender_signup)).findViewById<View>(R.id.rb_female).performClick()
        row(form, text(R.string.title_birth_date_signup)).findViewById<View>(R.id.et_item_content).performClick()
        AppHost.idle()
        // Confirms the date dialog with whatever date it opens on; the test only needs the birth
        // date filled.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        row(form, text(R.string.title_country_signup)).findViewById<View>(R.id.type_et_type_select).performClick()
        val picker = nextStarted()
        // Hands the page the picker's result by hand, as if the user chose Brunei; its short name
        // "BN" later goes out as the nationality.
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK,
            Intent().putExtra("country_code_result", CountryCodeModel("Brunei Darussalam", "BN", "673", "BN")))
        AppHost.idle()
        val next = form.findViewById<View>(R.id.btn_signup)

        next.performClick()
        // Waits until the refused request has reached the backend and then drains the looper, so
        // the answer is handled before the number is changed; otherwise the second click could
        // overlap the first request.
        waitUntil("the refusal") { TestApp.BACKEND.received().count { it.path.endsWith("/check_passport") } == 1 }
        AppHost.idle()
        row(form, text(R.string.passport_number)).findViewById<EditText>(R.id.et_item_content).setText("P1234567")
        next.performClick()

        val ocr = nextStarted()
        assertEquals(OCRRecognitionActivity::class.java.name, ocr.component?.className)
        assertEquals("passport", ocr.getStringExtra("id_type_new"))
        assertEquals("m-9", ocr.getStringExtra("member_id"))
        // The OCR page is not given the typed passport number as card_number_new.
        assertNotEquals("P1234567", ocr.getStringExtra("card_number_new"))
        val sent = TestApp.BACKEND.received().filter { it.path.endsWith("/check_passport") }.map { it.json() }
        // Both requests are kept in the order sent: first the refused number, then the matching
        // one.
        assertEquals(listOf("P7654321", "P1234567"), sent.map { it["passport"] })
        assertEquals("BN", sent.last()["nationality"])
        // icNumber comes from the card_number the route was given, not from a form field.
        assertEquals("01234567", sent.last()["icNumber"])
    }
}
