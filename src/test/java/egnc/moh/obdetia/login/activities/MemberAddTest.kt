/*
 * Tests the web page's add_member bridge call end to end. A logged-in owner and a person the
 * backend already knows are seeded, then the member web page is opened in WebViewActivity and
 * add_member is called through the page's JavaScript interface, as the page's own script would.
 * That call starts MemberAddActivity, where LoginDriver.enterIdentity picks the first identity
 * type and types the known number. The test waits for that page to finish, then checks its result
 * code, the token sent with the id_number_status request, and the script evaluated back into the
 * same WebView.
 */
package egnc.moh.obdetia.login.activities

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.web.JavaScriptInjector
import egnc.moh.base.web.WebViewActivity
import egnc.moh.obdetia.login.fragments.IDInfoEditorFragment
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The web page's add_member: a known person is checked and handed back to the page. */
@RunWith(RobolectricTestRunner::class)
class MemberAddTest {

    /**
     * Login data of the shared test backend, seeded fresh by this test.
     */
    private val backend = TestApp.BACKEND.login

    @Test
    fun aKnownPersonIsHandedBackToTheWebPage() {
        val owner = backend.addAccount("673", "7222333", "Owner", null)
        val token = backend.issueToken(owner)
        // The owner is saved as the logged-in user with the token the backend issued, so the
        // wlapp-token header check below can compare against that token.
        val user = UserInfo().apply { userId = owner.userId; memberId = owner.memberId; mobile = "7222333"; regionCode = "+673"; this.owner = 1 }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", token, user, null))
        // The person with this identity number is the one the add page must find as known.
        backend.addPerson("icNumber", "03456789", "Ali", "2015-03-02", 0)
        startSplash()
        // Takes the page the splash starts off the queue, so the next nextStarted() returns the
        // web page.
        nextStarted()
        EvydEnvironment.openSelfWebView("/user-center-app/#/user/member", null)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, nextStarted()).setup().get()
        val webView = findWebView(page.window.decorView)!!
        (shadowOf(webView).getJavascriptInterface("flutter_inappwebview") as JavaScriptInjector)._callHandler("add_member", "9", "{}")
        idle()

        val add = Robolectric.buildActivity(MemberAddActivity::class.java, nextStarted()).setup().get()
        LoginDriver.enterIdentity(add, 0, "03456789")
        // Waits up to 100 turns of 50 ms plus a looper idle for the add page to finish; a timeout
        // does not throw here, so the result-code assertion is what fails.
        repeat(100) { if (!add.isFinishing) { Thread.sleep(50); idle() } }

        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        val sent = TestApp.BACKEND.received().last { it.path.endsWith("/member/id_number_status") }
        assertEquals(token, sent.header("wlapp-token"))
        // The answer to the page is checked only by substring: the handler name, a status field
        // and the identity number must all appear in the last script run in the WebView.
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js, "add_member" in js && "status" in js && "03456789" in js)
    }

    /**
     * Depth-first search of the view tree for the first WebView; null if there is none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
