package egnc.moh.obdetia.nativeLib.activities

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.row
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The member check form is built from the server's check_member config and the member's highest
 * record, stays closed while a required field is empty, and saves through update before going on to
 * the authentication page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CheckMemberTest {

    @Test
    fun theFormFilledFromTheRecordSavesOnceTheIcNumberIsGiven() {
        AppHost.startSplash()
        AppHost.forgetStarted()
        val identity = TestApp.BACKEND.identity
        // A null ID number leaves the ID number row empty, which is why save starts disabled.
        identity.addMember("m-3", "icNumber", null).apply { put("gender", "Female"); put("birthdate", "1990-03-07") }
        ARouter.getInstance().build("/main/page_check_member").withString("memberId", "m-3").navigation()
        val page = Robolectric.buildActivity(CheckMemberActivity::class.java, nextStarted()).setup().get()
        val form = page.findViewById<RecyclerView>(R.id.rv_content)
        // The form is built after the page starts, from the server's data, so the test waits for
        // at least five rows.
        waitUntil("the form") { form.childCount >= 5 }
        AppHost.idle()

        assertEquals("Add the member's IC", page.findViewById<TextView>(R.id.tv_subtitle).text.toString())
        assertEquals("IC", row(form, "ID type").findViewById<TextView>(R.id.type_et_type_select).text.toString())
        assertTrue(row(form, "Gender").findViewById<RadioButton>(R.id.rb_female).isChecked)
        assertTrue(row(form, "Date of birth").findViewById<TextView>(R.id.et_item_content).text.contains("1990"))
        assertEquals(View.GONE, row(form, "Nationality").visibility)
        val save = form.findViewById<LoadingButton>(R.id.btn_signup)
        assertFalse(save.isEnable)

        row(form, "ID number").findViewById<EditText>(R.id.et_item_content).setText("01234567")
        // The text is set and the looper drained before isEnable is read again.
        AppHost.idle()
        assertTrue(save.isEnable)
        save.performClick()

        val next = nextStarted()
        assertEquals(AuthenticationEntryActivity::class.java.name, next.component?.className)
        assertEquals("from_web_auth", next.getStringExtra("pageType"))
        // single() also requires that exactly one update request was sent.
        val update = identity.updates.single()
        assertEquals("field_update", update["from"])
        // memberId and from are dropped, so only the form's fields are compared. The nationality
        // "BN" is sent even though its row stayed hidden.
        assertEquals(mapOf("idType" to "icNumber", "idNumber" to "01234567", "gender" to "Female", "birthdate" to "1990-03-07", "nationality" to "BN"),
            update.filterKeys { it != "memberId" && it != "from" })
        assertEquals("01234567", identity.members["m-3"]!!["idNumber"])
    }
}
