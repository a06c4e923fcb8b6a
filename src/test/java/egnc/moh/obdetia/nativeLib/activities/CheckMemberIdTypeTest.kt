/*
 * Checks one form rule: the member check form hides its Nationality row until Passport is chosen
 * as the ID type. A tap on the ID-type row opens an options dialog whose first child is a
 * NumberPicker. Setting the picker's value and pressing confirm writes the choice back into the
 * row, and the form then shows the Nationality row. Each step drains the main looper, so the rows
 * are read only after the dialog and the list have updated.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.row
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

/** Rule: the member check form asks for the nationality only once the ID type picked on its wheel is a passport. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CheckMemberIdTypeTest {

    @Test
    fun choosingPassportShowsTheNationality() {
        AppHost.startSplash()
        AppHost.forgetStarted()
        TestApp.BACKEND.identity.addMember("m-8", "icNumber", null).apply { put("gender", "Male"); put("birthdate", "1991-05-02") }
        ARouter.getInstance().build("/main/page_check_member").withString("memberId", "m-8").navigation()
        val page = Robolectric.buildActivity(CheckMemberActivity::class.java, nextStarted()).setup().get()
        val form = page.findViewById<RecyclerView>(R.id.rv_content)
        // The rows are built from server data after the page starts, so the test waits for at
        // least five to be bound before looking any up.
        waitUntil("the form") { form.childCount >= 5 }
        AppHost.idle()
        assertEquals(View.GONE, row(form, "Nationality").visibility)

        row(form, "ID type").findViewById<View>(R.id.type_et_type_select).performClick()
        AppHost.idle()
        val picker = ShadowDialog.getLatestDialog()
        val wheel = picker.findViewById<ViewGroup>(R.id.optionspicker).getChildAt(0) as NumberPicker
        assertEquals(listOf("IC", "Birth certificate", "Passport"), wheel.displayedValues.toList())
        // Index 2 of ["IC", "Birth certificate", "Passport"] is Passport. Setting the value stands
        // in for the user turning the wheel.
        wheel.value = 2
        picker.findViewById<View>(R.id.tv_confirm).performClick()
        // Lets the confirm's change rebind the rows before the ID type text and the Nationality
        // visibility are read.
        AppHost.idle()

        assertEquals("Passport", row(form, "ID type").findViewById<TextView>(R.id.type_et_type_select).text.toString())
        assertEquals(View.VISIBLE, row(form, "Nationality").visibility)
    }
}
