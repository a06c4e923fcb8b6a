/*
 * Opens the complete-info page with "email" asked and the Flutter uuid "flutter-2". The member has
 * an IC and a gender but no birth date. The form is expected to hold three children, among them an
 * Email row and a Date of birth row. A first save with the email empty must show the email row's
 * error and send no update. After the email is filled and the date wheels are set, save must send
 * one update with from "field_update". It must also answer the observer registered under the same
 * uuid with true and set RESULT_OK on the page.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.ResponseObservable
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.row
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The complete-info form shows the asked fields plus those the server says are missing, refuses to
 * save while a required one is empty, takes the birth date the user turns the date wheels to, saves through
 * update and answers the Flutter caller.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CompleteInfoTest {

    @Test
    fun theMissingFieldsAreAskedRefusedWhenEmptyAndSaved() {
        AppHost.startSplash()
        AppHost.forgetStarted()
        val identity = TestApp.BACKEND.identity
        identity.addMember("m-4", "icNumber", "01234567").apply { put("gender", "Male") }
        val answers = mutableListOf<Any?>()
        // Registered under the uuid the route passes, so the page's answer reaches this observer.
        // onError records "error <code>", so a failure shows up in the list instead of being lost.
        ResponseObservable.getInstance().addObserver("flutter-2", object : ISchemeCallback {
            override fun onResult(schemeResponse: SchemeResponse) { answers += schemeResponse.data }
            override fun onError(code: Int, eror: Any?) { answers += "error $code" }
        })
        ARouter.getInstance().build("/main/page_complete_info").withString("memberId", "m-4")
            .withStringArrayList("fields", arrayListOf("email")).withString("uuid", "flutter-2").navigation()
        val page = Robolectric.buildActivity(CompleteInfoActivity::class.java, nextStarted()).setup().get()
        val form = page.findViewById<RecyclerView>(R.id.rv_content)
        // The adapter is attached and the rows filled only after the page's requests return, so
        // the wait checks both conditions.
        waitUntil("the form") { form.adapter != null && form.childCount == 3 }
        AppHost.idle()
        val email = row(form, "Email")
        row(form, "Date of birth")
        val save = form.findViewById<View>(R.id.btn_signup)

        // Save is pressed with the email still empty: the error must show and no update may reach
        // the backend.
        save.performClick()
        AppHost.idle()
        assertEquals(View.VISIBLE, email.findViewById<View>(R.id.etv_error).visibility)
        assertTrue(identity.updates.isEmpty())

        email.findViewById<EditText>(R.id.et_item_content).setText("ana@example.com")
        row(form, "Date of birth").findViewById<View>(R.id.et_item_content).performClick()
        AppHost.idle()
        val picker = ShadowDialog.getLatestDialog()
        val wheels = picker.findViewById<ViewGroup>(R.id.timepicker).getChildAt(0) as DatePicker
        // With no birth date on record, the wheels open on 1990, month 0 and day 1, since
        // DatePicker months count from zero (January).
        assertEquals(listOf(1990, 0, 1), listOf(wheels.year, wheels.month, wheels.dayOfMonth))
        // Month 6 counted from zero is July, so the stored value must read 1985-07-14.
        wheels.updateDate(1985, 6, 14) // the user turns the wheels to 14 July 1985
        picker.findViewById<View>(R.id.tv_confirm).performClick()
        save.performClick()
        // The update goes through the backend before the Flutter answer arrives, so the test waits
        // for it rather than idling once.
        waitUntil("the answer") { answers.isNotEmpty() }

        assertEquals(listOf<Any?>(true), answers)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertEquals("ana@example.com", identity.members["m-4"]!!["email"])
        assertEquals("1985-07-14", identity.members["m-4"]!!["birthdate"])
        assertEquals("field_update", identity.updates.single()["from"])
    }
}
