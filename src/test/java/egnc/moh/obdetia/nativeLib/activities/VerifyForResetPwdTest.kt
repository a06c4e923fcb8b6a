/*
 * Turns the captcha on through the common config served by the test backend, waits until the
 * splash has cached that config, and then opens the verification page with a region code and a
 * phone number. The page's own send request has to carry a non-empty X-Captcha-Validate header. A
 * wrong code leaves the page showing its error row. The real code then logs the account in and
 * starts the retrieve page for its member.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.view.View
import android.widget.EditText
import java.io.File
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.base.account.AccountManager
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.nativeLib.App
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
 * /main/verify_for_reset_pwd passes the captcha, has an SMS code sent, logs in with it for the reset and opens
 * /main/retrieve_pwd for the account's member.
 */
@RunWith(RobolectricTestRunner::class)
class VerifyForResetPwdTest {

    @Test
    fun theSmsCodeLogsInForTheReset() {
        val server = TestApp.BACKEND.password
        server.addMember("m-1").apply { regionCode = "673"; mobile = "7123456" } // no user id: Crashlytics is not in this build
        val app = ApplicationProvider.getApplicationContext<App>()
        TestApp.BACKEND.configs["evyd_common_config"] = mapOf("thirdparty.netease.yidun.captcha.enable" to true)
        startSplash() // the app's process starts at its launcher and loads the common config
        nextStarted()
        // The cached config file appearing is taken as the sign that the splash has stored the
        // config with the captcha switch, so the page is opened only after that.
        waitUntil("the captcha is switched on") { File(app.cacheDir, "evyd_common_config").exists() }

        ARouter.getInstance().build("/main/verify_for_reset_pwd")
            .withInt("key_scene_code", 11).withString("region_code", "673").withString("phone", "7123456").navigation(app)
        val page = Robolectric.buildActivity(VerificationCodeActivity::class.java, nextStarted()).setup().get()
        // smsCodes is keyed by the region code followed by the mobile number: 673 followed by
        // 7123456 gives 6737123456.
        waitUntil("the SMS code is sent") { server.smsCodes["6737123456"] != null }
        // single() also asserts that the page sent exactly one code request.
        val send = TestApp.BACKEND.received().single { it.path == "/api/wlapp-user/auth/send_vcode" }
        assertFalse(send.header("X-Captcha-Validate").isNullOrEmpty())

        // a mistyped code first: the page says the code is wrong
        page.findViewById<EditText>(R.id.et_valicode).setText(if (server.smsCodes["6737123456"] == "000000") "111111" else "000000")
        page.findViewById<LoadingButton>(R.id.lb_continue).performClick()
        // Waiting for the button to stop loading means the wrong code has been answered, and the
        // error row is then checked directly, so a page that never shows the error fails instead
        // of timing out.
        waitUntil("the wrong code is checked") { !page.findViewById<LoadingButton>(R.id.lb_continue).isLoading() }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ll_error).visibility)

        page.findViewById<EditText>(R.id.et_valicode).setText(server.smsCodes["6737123456"])
        page.findViewById<LoadingButton>(R.id.lb_continue).performClick()
        val retrieve = nextStarted()
        assertEquals(RetrievePwdActivity::class.java.name, retrieve.component?.className)
        assertEquals("m-1", retrieve.getStringExtra("member_id"))
        // The code login is checked through AccountManager, whose current user must now be the
        // member the backend created.
        assertEquals("m-1", AccountManager.getInstance().currentUser?.memberId)
    }
}
