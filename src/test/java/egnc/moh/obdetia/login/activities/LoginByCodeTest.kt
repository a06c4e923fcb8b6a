package egnc.moh.obdetia.login.activities

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.base.account.AccountManager
import egnc.moh.base.config.Constants
import egnc.moh.obdetia.login.activities.LoginDriver.poll
import egnc.moh.obdetia.login.activities.LoginDriver.skipBiometricOffer
import egnc.moh.obdetia.login.activities.LoginDriver.started
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.containerRoute
import egnc.moh.obdetia.nativeLib.AppHost.forgetStarted
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.AccountBackend
import standin.backend.LoginBackend

/**
 * On /main/number_verify a too-short Brunei number is refused before any request; a 7-digit one (policy ticked)
 * opens /main/login, which sends a code; a code the server no longer takes shows the server's message, and the
 * code sent next logs in: the token is stored and home opens, and the first account call with it answers for the user.
 */
@RunWith(RobolectricTestRunner::class)
class LoginByCodeTest {

    private val backend = TestApp.BACKEND.login

    @Test
    fun aBruneiNumberLogsInWithTheCodeSentToIt() {
        val account = backend.addAccount("673", "7345678", "Nur", null)
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        forgetStarted()
        val app = ApplicationProvider.getApplicationContext<App>()
        ARouter.getInstance().build("/main/number_verify").navigation(app)
        val verify = Robolectric.buildActivity(NumberVerifyFirstActivity::class.java, nextStarted()).setup().get()
        verify.findViewById<CheckBox>(R.id.cb_policy).performClick()
        val phone = verify.findViewById<EditText>(R.id.et_verify_code)
        phone.setText("734567")
        verify.findViewById<View>(R.id.btn_next).performClick()
        idle()
        assertEquals(View.VISIBLE, verify.findViewById<View>(R.id.ll_number_invalid).visibility)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(TestApp.BACKEND.received().none { it.path.endsWith("/auth/send_vcode") })

        phone.setText("7345678")
        verify.findViewById<View>(R.id.btn_next).performClick()
        val login = Robolectric.buildActivity(LoginActivity::class.java, started(LoginActivity::class.java)).setup().get()
        val code = poll { backend.lastCode("673", "7345678") }
        // the user lets the code's lifetime pass before typing it
        backend.codes["673 7345678"]!!.last().sentAt -= LoginBackend.CODE_LIFETIME_MS + 1
        login.findViewById<EditText>(R.id.et_verify_code).setText(code)
        login.findViewById<View>(R.id.btn_login).performClick()
        val error = login.findViewById<View>(R.id.ll_error_container_vc)
        poll { if (error.visibility == View.VISIBLE) true else null }
        assertEquals("The verification code is incorrect or has expired.",
            error.findViewById<TextView>(R.id.tv_error_tips).text.toString())

        // the resend button comes back when the countdown ends; a new code logs in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        login.findViewById<View>(R.id.btn_send).performClick()
        val fresh = poll { backend.lastCode("673", "7345678")?.takeIf { backend.codes["673 7345678"]!!.size == 2 } }
        login.findViewById<EditText>(R.id.et_verify_code).setText(fresh)
        login.findViewById<View>(R.id.btn_login).performClick()

        assertEquals("ui/home", containerRoute(skipBiometricOffer()))
        val token = SPUtils.getInstance().getString(Constants.USER_TOKEN)
        assertEquals(account.userId, TestApp.BACKEND.account.tokens[token])

        // the first account call with the new token (Dart reads the profile) answers for Nur, who stays logged in
        var reply: Map<*, *>? = null
        flutterEngine!!.dartExecutor.dartStandIn.nativeEvent("api.get", mapOf("path" to AccountBackend.PROFILE), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result as Map<*, *> }
            override fun error(code: String, message: String?, details: Any?) = throw AssertionError(code)
            override fun notImplemented() = throw AssertionError()
        })
        val profile = (poll { reply }["data"] as Map<*, *>)["data"] as Map<*, *>
        assertEquals(listOf(account.memberId, "Nur", "7345678"), listOf(profile["memberId"], profile["memberNickName"], profile["mobile"]))
        assertTrue(AccountManager.getInstance().isLogin())
    }
}
