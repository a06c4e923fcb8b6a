package egnc.moh.obdetia.login.activities

import android.app.Activity
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.login.activities.LoginDriver.enterIdentity
import egnc.moh.obdetia.login.activities.LoginDriver.poll
import egnc.moh.obdetia.login.activities.LoginDriver.typePassword
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A newborn is added once a certified parent is verified with the parent's password and Dart sets the child's password. */
@RunWith(RobolectricTestRunner::class)
class NewbornMemberTest {

    /**
     * Login data of the shared test backend, seeded fresh by this test.
     */
    private val backend = TestApp.BACKEND.login

    @Test
    fun aNewbornIsAddedAfterItsParentIsVerified() {
        val owner = backend.addAccount("673", "7999000", "Father", null)
        val token = backend.issueToken(owner)
        val user = UserInfo().apply { userId = owner.userId; memberId = owner.memberId; mobile = "7999000"; regionCode = "+673"; this.owner = 1 }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", token, user, null))
        // The child's identity; its memberId is what the verify page must receive as
        // child_member_id.
        val child = backend.addPerson("bnNumber", "12345678", "Baby", "2026-12-01", 0)
        // The parent is a certified account (certificateStatus 1); its identity number is what the
        // verify page is given.
        val parent = backend.addAccount("673", "7666777", "Mother", "set").apply {
            certificateStatus = 1; idType = "icNumber"; idNumber = "07890123"; birthdate = "1990-01-01"
        }
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        nextStarted()

        ARouter.getInstance().build("/main/add_member").navigation(ApplicationProvider.getApplicationContext<App>())
        val add = Robolectric.buildActivity(MemberAddActivity::class.java, nextStarted()).setup().get()
        // Row 3 of the type list is the type used for the child, while row 0 is used for the
        // parent below.
        enterIdentity(add, 3, "12345678")
        val verifyIntent = nextStarted()
        assertEquals(child.memberId, verifyIntent.getStringExtra("child_member_id"))
        val verify = Robolectric.buildActivity(NewbornParentVerifyActivity::class.java, verifyIntent).setup().get()
        enterIdentity(verify, 0, "07890123")
        val parentPassword = Robolectric.buildActivity(ParentPasswordEnterActivity::class.java, nextStarted()).setup().get()
        typePassword(parentPassword.findViewById(R.id.view_pwd_new), "Mother123")
        parentPassword.findViewById<View>(R.id.btn_confirm).performClick()
        // poll only returns a non-null value, so the condition is mapped to true or null; it
        // throws after 100 turns if the add page never finishes.
        poll { if (add.isFinishing) true else null }

        // The last request to /member/pwd must carry the parent's memberId in its JSON body.
        assertEquals(parent.memberId, TestApp.BACKEND.received().last { it.path.endsWith("/member/pwd") }.json()["memberId"])
        val dart = com.ixsanex.mobile.route.flutterEngine!!.dartExecutor.dartStandIn
        // Matched by substrings of the arguments' string form, not by their structure.
        assertEquals(true, dart.received().any { it.method == "process" && "page/resetpwd" in it.arguments.toString() && "set_newborn_pwd" in it.arguments.toString() })
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        // Defaults of 0 and null make a missing extra fail the comparison.
        assertEquals(listOf(4, child.memberId), shadowOf(add).resultIntent.run { listOf(getIntExtra("status", 0), getStringExtra("memberId")) })
    }
}
