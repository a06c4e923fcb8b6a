/*
 * Checks bridge calls that open or close screens. A call that opens a screen for a result is sent
 * with send, and its screen is found by route path and answered through answerPage. The callback
 * is then read with answer, measured from the script recorded before sending. page_web_close and
 * open_map_list answer no callback. Their effect is read instead from the activity's finishing
 * state and from the intent started after a picker item is clicked.
 */
package egnc.moh.base.web

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import egnc.moh.base.config.Constants
import egnc.moh.base.web.BridgePage.Companion.data
import egnc.moh.base.web.BridgePage.Companion.json
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Page control (page_web_open answers when the page it opened returns; page_web_close closes the page),
 * the map list (no callback: it offers the map apps and opens the picked one) and the native pages opened for
 * a result, which answer the page with that result.
 */
@RunWith(RobolectricTestRunner::class)
class BridgePageControlTest {

    @Test
    fun pageWebOpenAnswersWhenTheOpenedPageReturns() {
        val page = BridgePage()
        // The page to open is on the same test backend as the first page.
        val next = TestApp.BACKEND.baseUrl() + "/h5/index.html?title=Next"
        val before = page.page.lastEvaluatedJavascript
        // The options object should reach the opened page as JSON in WEB_OPTIONS, which is where
        // the assertions below read it.
        page.send("page_web_open", json("""{"url":"$next","options":{"title_bar":"yes"}}"""))
        // The router resolves /base/web to an activity class. answerPage skips other started
        // intents until one for that class appears, answers it with RESULT_OK and no data, and
        // returns it.
        val opened = page.answerPage("/base/web", Activity.RESULT_OK, null)
        assertEquals(next, opened.getStringExtra(Constants.WEB_LOAD_URL))
        assertEquals("yes", JSONObject(opened.getStringExtra(Constants.WEB_OPTIONS)!!).getString("title_bar"))
        // The callback only follows the opened page's result, so it is read after answerPage.
        assertEquals(0, page.answer("page_web_open", before).getInt("code"))
    }

    @Test
    fun pageWebCloseClosesThePage() {
        val page = BridgePage()
        page.send("page_web_close")
        // Idling the main looper lets any posted finish run before isFinishing is checked.
        AppHost.idle()
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun openMapListOpensThePickedMapApp() {
        val page = BridgePage()
        // A map activity registered in the shadow package manager with a filter for geo
        // ACTION_VIEW intents, so a query for map apps finds exactly this one.
        val maps = ComponentName("org.example.maps", "org.example.maps.MapActivity")
        shadowOf(page.activity.packageManager).addActivityIfNotPresent(maps)
        shadowOf(page.activity.packageManager).addIntentFilterForActivity(maps,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
        page.send("open_map_list", json("""{"targetName":"Clinic","targetLatitude":4.9,"targetLongitude":114.9}"""))
        AppHost.idle()
        // Clicking the first item of the latest alert dialog picks the only registered map app.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val opened = generateSequence { shadowOf(page.activity).nextStartedActivity }.first { it.component == maps }
        // The geo URI must begin with the call's latitude and then its longitude; anything after
        // that is not checked.
        assertTrue(opened.dataString, opened.dataString!!.startsWith("geo:4.9,114.9"))
    }

    @Test
    fun nativePagesAnswerWithTheirResult() {
        val page = BridgePage()
        // Every native page follows the same path: send, answer the route's screen with the given
        // result intent, then read that method's callback.
        fun open(method: String, args: String, path: String, result: Intent): JSONObject {
            val before = page.page.lastEvaluatedJavascript
            page.send(method, json(args))
            page.answerPage(path, Activity.RESULT_OK, result)
            return page.answer(method, before)
        }
        // The country picker returns a CountryCodeModel extra, and the callback data is expected
        // to carry its code.
        val country = data(open("page_country_code", """{"code":"673"}""", "/main/country_code",
            Intent().putExtra("country_code_result", CountryCodeModel("Brunei", "BN", "BN", "673"))))
        assertEquals("673", country.getString("code"))
        // A boolean status of true from the reset page is expected back as the number 1.
        assertEquals(1, data(open("page_change_password", """{"member_id":"m-1","old_password":"enc-0"}""",
            "/main/reset_pwd", Intent().putExtra("status", true))).getInt("status"))
        // An int status is expected to pass through unchanged.
        assertEquals(2, data(open("page_forget_password", """{"member_id":"m-1"}""",
            "/main/retrieve_pwd", Intent().putExtra("status", 2))).getInt("status"))
        assertEquals(1, data(open("page_auth", """{"member_id":"m-1","idType":"icNumber"}""",
            "/main/obdetiaAuthenticationEntry", Intent().putExtra("status", 1))).getInt("status"))
        // go_check_member is checked on its code alone, since its page returns an empty intent.
        assertEquals(0, open("go_check_member", """{"memberId":"m-1","isInfoComplete":1,"shortField":["email"]}""",
            "/main/page_check_member", Intent()).getInt("code"))
        // auth_status 0 from the biometric page is expected under the key result.
        assertEquals(0, data(open("request_localAuth", """{"showSkip":true}""",
            "/main/biometric_recognize", Intent().putExtra("auth_status", 0))).getInt("result"))
    }
}
