/*
 * Follows a family member the backend does not know from /main/add_member, through the information
 * form, to identity authentication. A logged-in owner is saved and the splash's starts are drained
 * with forgetStarted. The add page then gets an identity number with no matching person, which
 * starts InformationActivity as a non-owner form. After the name row is filled and sign-up is
 * tapped, the memberId handed to AuthenticationEntryActivity is looked up in the backend, and the
 * stored member is compared field by field with what was entered.
 */
package egnc.moh.obdetia.login.activities

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.login.activities.LoginDriver.enterIdentity
import egnc.moh.obdetia.login.activities.LoginDriver.started
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.forgetStarted
import egnc.moh.obdetia.nativeLib.AppHost.row
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.activities.AuthenticationEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Member: a family member the server does not know (/main/add_member) is filled in on /main/information, saved
 * to the account (member/save) and taken to identity authentication with the new member's id.
 */
@RunWith(RobolectricTestRunner::class)
class MemberSaveTest {

    /**
     * Login data of the shared test backend, seeded fresh by this test.
     */
    private val backend = TestApp.BACKEND.login

    @Test
    fun anUnknownMemberIsSavedAndAuthenticated() {
        val owner = backend.addAccount("673", "7222999", "Owner", null)
        val token = backend.issueToken(owner)
        val user = UserInfo().apply { userId = owner.userId; memberId = owner.memberId; mobile = "7222999"; regionCode = "+673"; this.owner = 1 }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", token, user, null))
        // Sets the first-install flag to false before the splash starts, as the other login tests
        // here do.
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        forgetStarted()

        ARouter.getInstance().build("/main/add_member").navigation(ApplicationProvider.getApplicationContext<App>())
        // started() passes over any other start queued before the add page.
        val add = Robolectric.buildActivity(MemberAddActivity::class.java, started(MemberAddActivity::class.java)).setup().get()
        enterIdentity(add, 0, "09876543")
        val infoIntent = started(InformationActivity::class.java)
        // The default is true, so a missing owner extra fails the assertion, just as a true one
        // does.
        assertEquals(false, infoIntent.getBooleanExtra("owner", true))
        val info = Robolectric.buildActivity(InformationActivity::class.java, infoIntent).setup().get()
        val list = info.findViewById<RecyclerView>(R.id.rv_info)
        // Measuring and laying out the list by hand, at 800 by 3000, makes its rows exist as
        // children, so row() can find the name row by its label.
        list.measure(0, 0)
        list.layout(0, 0, 800, 3000)
        row(list, ResourceManager.getString(info, R.string.title_name_signup))
            .findViewById<EditText>(R.id.et_item_content).setText("Nurul")
        list.findViewById<View>(R.id.btn_signup).performClick()

        val auth = started(AuthenticationEntryActivity::class.java)
        // The memberId extra must name a member the backend stored; the !! fails the test if there
        // is none.
        val member = backend.byMemberId(auth.getStringExtra("memberId"))!!
        // The expected birthdate is the one enterIdentity takes when it confirms the date dialog.
        // Dashes are stripped from the stored id number before comparing, and the member must
        // belong to the owner's userId.
        assertEquals(listOf("Nurul", "icNumber", "09876543", "1990-01-01", owner.userId),
            listOf(member.name, member.idType, member.idNumber.replace("-", ""), member.birthdate, member.ownerUserId))
    }
}
