/*
 * Drives the password-policy route from end to end under Robolectric against the test backend. It
 * first creates a member whose password is set but who is not certified, starts the app from its
 * launcher, and navigates the route with a member id and a business code. The policy dialog is
 * found through ShadowDialog, then filled in and confirmed. The page starts an Intent for itself;
 * the test hands that Intent back to the same activity so that the second step runs, and that
 * step's dialog leads to the member check page.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.app.Dialog
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.base.R
import egnc.moh.base.view.PasswordPolicyDialog
import egnc.moh.base.view.PwdFrameView
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * /main/pwd_policy asks the server what the member still has to do and walks it: the password (checked by the
 * server), then, as the server asks, the identity check page.
 */
@RunWith(RobolectricTestRunner::class)
class PwdPolicyTest {

    /**
     * Returns the latest dialog only while it is a showing PasswordPolicyDialog, so a dismissed
     * dialog or any other kind of dialog counts as null; waitUntil polls this to learn that a step
     * has been asked for.
     */
    private fun shownPolicyDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it is PasswordPolicyDialog && it.isShowing }

    @Test
    fun thePolicyLeadsFromThePasswordToTheIdentityCheck() {
        val server = TestApp.BACKEND.password
        // Setting certified to false builds the case in which the test expects an identity check
        // step after the password step.
        val member = server.addMember("m-2").apply { password = "set"; certified = false }
        val app = ApplicationProvider.getApplicationContext<App>()
        startSplash() // the app's process starts at its launcher
        nextStarted()

        ARouter.getInstance().build("/main/pwd_policy").withString("memberId", "m-2").withString("bizCode", "switch").navigation(app)
        val policy = Robolectric.buildActivity(PwdPolicyActivity::class.java, nextStarted()).setup()
        waitUntil("the password is asked for") { shownPolicyDialog() != null }
        val askPassword = shownPolicyDialog()!!
        (askPassword.findViewById<PwdFrameView>(R.id.view_pwd_frame).getChildAt(0) as EditText).setText("Abcd1234")
        // The password typed into the first child EditText of the frame is sent when tv_right_opt
        // is clicked.
        askPassword.findViewById<View>(R.id.tv_right_opt).performClick()

        val again = nextStarted() // the page comes back to itself for the next step
        assertEquals(PwdPolicyActivity::class.java.name, again.component?.className)
        // checkedFor records the bizCode the password was checked for; single() also fails if the
        // check ran more than once.
        assertEquals("switch", member.checkedFor.single())
        // newIntent hands the self-started Intent to the existing controller instead of building a
        // second activity, so the same page runs its next step.
        policy.newIntent(again)
        waitUntil("the identity check is asked for") { shownPolicyDialog() != null }
        shownPolicyDialog()!!.findViewById<View>(R.id.tv_right_opt).performClick()

        val check = nextStarted()
        assertEquals(CheckMemberActivity::class.java.name, check.component?.className)
        assertEquals("m-2", check.getStringExtra("memberId"))
    }
}
