/*
 * Walks the page through the password-policy and biometric bridge calls. Each set is followed by
 * the matching get for the same key, so each pair checks that the stored value is read back.
 * Turning the password setting off must also post a cancel-skip request for the member to the test
 * backend. That request is polled for, since it may arrive after the callback. dialogType 0 goes
 * through a routed page answered by answerPage, while dialogType 1 with showStyle 1 shows a list
 * dialog whose row is clicked.
 */
package egnc.moh.base.web

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import egnc.moh.base.R
import egnc.moh.base.web.BridgePage.Companion.data
import egnc.moh.base.web.BridgePage.Companion.json
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The password-policy, biometric-setting and switch-member groups answer the page: set/get_pwdAuth_status
 * (turning it off also cancels the skip on the backend), set/get_localAuth_status, password_policy through the
 * policy page (dialogType 0) or through the member dialog (dialogType 1, showStyle 1).
 */
@RunWith(RobolectricTestRunner::class)
class BridgePasswordPolicyTest {

    @Test
    fun pwdAuthStatusLocalAuthAndThePolicyPageAnswer() {
        val page = BridgePage()
        assertEquals(0, page.call("set_pwdAuth_status", json("""{"key":"m-1","status":true}""")).getInt("code"))
        assertTrue(data(page.call("get_pwdAuth_status", json("""{"key":"m-1"}"""))).getBoolean("status"))
        assertEquals(0, page.call("set_pwdAuth_status", json("""{"key":"m-1","status":false}""")).getInt("code"))
        assertFalse(data(page.call("get_pwdAuth_status", json("""{"key":"m-1"}"""))).getBoolean("status"))
        // waitUntil polls the requests the backend has received; the body must contain m-1 as a
        // quoted JSON string.
        AppHost.waitUntil("the skip cancelled") {
            TestApp.BACKEND.received().any { it.path == "/api/wlapp-user/user/cancel-skip-pwd" && "\"m-1\"" in it.body }
        }

        // A fragment of JSON members spliced into both calls below, so set and get name the same
        // region and mobile.
        val account = """"regionCode":"673","mobile":"7123456""""
        assertEquals(0, page.call("set_localAuth_status", json("""{$account,"status":true}""")).getInt("code"))
        // A status of true is read back as the number 1.
        assertEquals(1, data(page.call("get_localAuth_status", json("{$account}"))).getInt("status"))

        val before = page.page.lastEvaluatedJavascript
        page.send("password_policy", json("""{"memberId":"m-1","bizCode":"report","from":"web","dialogType":0}"""))
        // The policy page is expected to receive bizCode from the call. Its result intent carries
        // result, memberId and password, and the callback should pass all three on.
        val opened = page.answerPage("/main/pwd_policy", Activity.RESULT_OK,
            Intent().putExtra("result", true).putExtra("memberId", "m-1").putExtra("password", "enc-1"))
        assertEquals("report", opened.getStringExtra("bizCode"))
        val policy = data(page.answer("password_policy", before))
        assertEquals("m-1", policy.getString("memberId"))
        assertTrue(policy.getBoolean("result"))
        assertEquals("enc-1", policy.getString("password"))
    }

    @Test
    fun switchMemberDialogAnswersThePickedMember() {
        val page = BridgePage()
        val before = page.page.lastEvaluatedJavascript
        page.send("password_policy", json("""{"memberId":"m-1","dialogType":1,"showStyle":1,"memberList":[
            {"memberId":"m-1","name":"Ali"},{"memberId":"m-2","name":"Siti"}]}"""))
        AppHost.idle()
        // The dialog's content view holds the member list as its first child.
        val content = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)
        val list = content.getChildAt(0) as RecyclerView
        // RecyclerView creates its rows only during layout, so it is measured and laid out by hand
        // at a 1080 by 1920 size before any row can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 1920)
        (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tv_name).text == "Siti" }.performClick()
        // Clicking the second member's row should answer with that member's id and result true.
        val picked = data(page.answer("password_policy", before))
        assertEquals("m-2", picked.getString("memberId"))
        assertTrue(picked.getBoolean("result"))
    }
}
