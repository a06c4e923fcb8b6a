/*
 * Walks a member through the e-mail branch of password recovery against the fake password backend,
 * with one Robolectric activity per page, each built from the Intent the page before it started.
 * The e-mail way is clicked only after the retrieve page shows its e-mail content text, and the
 * OTP is read from the backend once it has been mailed. A wrong code is tried before the right
 * one. The reset page is then tried twice: first with a password the page must refuse without
 * sending set_pwd, then with one the backend stores, which also marks the e-mail record as used.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.base.view.LoadingButton
import egnc.moh.base.view.PwdFrameView
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * /main/retrieve_pwd → /main/email_retrieval → /main/send_otp (the server e-mails an OTP; a wrong one is marked,
 * the right one opens /main/reset_pwd) → a new password that meets the format rules is saved; a weak one is refused
 * on the page, before any request.
 */
@RunWith(RobolectricTestRunner::class)
class ResetPasswordByEmailTest {

    private val server = TestApp.BACKEND.password

    /**
     * Types into a PwdFrameView through its first child, which these tests treat as the EditText
     * that holds the value.
     */
    private fun PwdFrameView.type(text: String) = (getChildAt(0) as EditText).setText(text)

    @Test
    fun aMemberResetsThePasswordWithAnEmailedOtp() {
        // Starting from the password "old" lets the final wait detect the save as any change of
        // this field.
        val member = server.addMember("m-1").apply { email = "ann@example.com"; password = "old" }
        val app = ApplicationProvider.getApplicationContext<App>()
        startSplash() // the app's process starts at its launcher
        nextStarted()

        ARouter.getInstance().build("/main/retrieve_pwd").withString("member_id", "m-1").navigation(app)
        val retrieve = Robolectric.buildActivity(RetrievePwdActivity::class.java, nextStarted()).setup().get()
        val byEmail = retrieve.findViewById<View>(R.id.view_email_method).findViewById<View>(R.id.ll_email_retrieval)
        val emailWay = retrieve.findViewById<View>(R.id.view_email_method).findViewById<TextView>(R.id.tv_method_content)
        // The method text only turns into the enabled e-mail string once the member's details have
        // loaded, and the click below relies on that state.
        waitUntil("the member's verified e-mail enables the e-mail way") {
            emailWay.text.toString() == app.getString(R.string.reset_with_email_content)
        }
        byEmail.performClick()
        val retrieval = Robolectric.buildActivity(EmailRetrievalActivity::class.java, nextStarted()).setup().get()
        retrieval.findViewById<View>(R.id.tv_send_email).performClick()
        val otpPage = nextStarted()
        assertEquals(EmailSendActivity::class.java.name, otpPage.component?.className)
        val send = Robolectric.buildActivity(EmailSendActivity::class.java, otpPage).setup().get()
        waitUntil("the OTP is e-mailed") { server.lastOtp("ann@example.com") != null }
        val otp = server.lastOtp("ann@example.com")!!
        val code = send.findViewById<EditText>(R.id.et_valicode)
        val next = send.findViewById<LoadingButton>(R.id.lb_continue)

        // Picks a six-digit code that can never equal the real OTP: if the OTP happens to be
        // 000000, then 111111 is typed, otherwise 000000, so the wrong-code path is always taken.
        code.setText(if (otp == "000000") "111111" else "000000")
        next.performClick()
        waitUntil("the wrong code is marked") { send.findViewById<View>(R.id.ll_error).visibility == View.VISIBLE }

        code.setText(otp)
        next.performClick()
        val resetPage = nextStarted()
        assertEquals(ResetPasswordActivity::class.java.name, resetPage.component?.className)
        // The type extra tells the reset page which reset to perform; here it must be the e-mail
        // variant for a certified member.
        assertEquals("reset_certified_pwd_by_email", resetPage.getStringExtra("type"))
        val reset = Robolectric.buildActivity(ResetPasswordActivity::class.java, resetPage).setup().get()
        val newPwd = reset.findViewById<PwdFrameView>(R.id.view_pwd_new)
        val confirmPwd = reset.findViewById<PwdFrameView>(R.id.view_pwd_confirm)
        val confirm = reset.findViewById<LoadingButton>(R.id.lb_confirm)

        // abcd1234 has letters and digits but no capital letter, so the page has to keep
        // lb_confirm disabled and never call set_pwd.
        newPwd.type("abcd1234")
        confirmPwd.type("abcd1234")
        confirm.performClick()
        // idle() runs pending main-looper work, so any request or state change caused by the click
        // has happened before the asserts.
        idle()
        assertFalse(confirm.isEnable) // no upper-case letter
        assertFalse(TestApp.BACKEND.received().any { it.path == "/api/wlapp-user/auth/set_pwd" })

        newPwd.type("Abcd1234")
        confirmPwd.type("Abcd1234")
        confirm.performClick()
        waitUntil("the new password is saved") { member.password != "old" }
        // single() asserts that exactly one e-mail record was created in this flow, and used shows
        // that the reset consumed it.
        assertEquals(true, server.emailRecords.values.single().used)
    }
}
