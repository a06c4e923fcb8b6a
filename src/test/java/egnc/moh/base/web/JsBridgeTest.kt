/*
 * Builds the same signed-in web page as BridgePage, but inline in a @Before method, and covers the
 * calendar, file_transfer, saveImageToLib and barcode_scanner groups. Every call passes the same
 * id "1", so answers are told apart only by callback name and by the script being a new string
 * object. file_transfer is checked for work inside the app's cache folder and for refusal outside
 * it. The barcode scan is answered by a handler registered on the Flutter engine's Dart executor.
 */
package egnc.moh.base.web

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.IntentFilter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.base.R
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/**
 * The page's script calls `flutter_inappwebview._callHandler(name, id, argsJson)`; each method group
 * answers through `window.flutter_inappwebview["<name>Callback"]({code, data, message})`.
 */
@RunWith(RobolectricTestRunner::class)
class JsBridgeTest {

    /**
     * Set afresh before each test by openPage, so no state carries between tests.
     */
    private lateinit var activity: WebViewActivity
    private lateinit var page: ShadowWebView
    private lateinit var bridge: JavaScriptInjector

    @Before
    fun openPage() {
        AppHost.startSplash() // the app restarts itself when its first screen is not the launcher
        // Saves a signed-in user so calls that read the member see m-1.
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1",
            UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }, null))
        val intent = Intent(ApplicationProvider.getApplicationContext(), WebViewActivity::class.java)
            .putExtra(Constants.WEB_LOAD_URL, TestApp.BACKEND.baseUrl() + "/h5/index.html?title_bar=yes")
        // setup takes the activity to the resumed state before its web view is read.
        activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        page = shadowOf(activity.findViewById<CommonWebView>(R.id.webview).webView)
        bridge = page.getJavascriptInterface("flutter_inappwebview") as JavaScriptInjector
        AppHost.idle()
    }

    /** Calls the bridge as the page's script does and returns what its callback got. */
    private fun call(name: String, vararg args: Any): JSONObject {
        val before = page.lastEvaluatedJavascript
        // Each call uses id 1 and passes its arguments as a JSON array, the form the page's script
        // sends.
        bridge._callHandler(name, "1", org.json.JSONArray(args.toList()).toString())
        return answer(name, before)
    }

    /**
     * Polls up to 100 times, idling the main looper and sleeping 50 ms between tries, about five
     * seconds in all. The prefix and the last two characters, which close the call, are cut away
     * to leave the JSON argument.
     */
    private fun answer(name: String, before: String?): JSONObject {
        val prefix = "window.flutter_inappwebview[\"${name}Callback\"]("
        repeat(100) {
            AppHost.idle()
            val js = page.lastEvaluatedJavascript
            // Identity, not equality: a script with the same text as the earlier one still counts
            // if it was evaluated anew.
            if (js !== before && js != null && js.startsWith(prefix)) return JSONObject(js.substring(prefix.length, js.length - 2))
            Thread.sleep(50)
        }
        throw AssertionError("no answer to $name; last script: ${page.lastEvaluatedJavascript}")
    }

    private fun data(answer: JSONObject) = JSONObject(answer.getString("data"))

    /** The page opened for a result; the test answers it the way that page does. */
    private fun answerPage(path: String, resultCode: Int, result: Intent?) {
        repeat(100) {
            val started = shadowOf(activity).nextStartedActivityForResult
            if (started != null) {
                val route = ARouter.getInstance().build(path).also { LogisticsCenter.completion(it) }
                assertEquals(route.destination.name, started.intent.component?.className)
                shadowOf(activity).receiveResult(started.intent, resultCode, result)
                return
            }
            Thread.sleep(50)
            AppHost.idle()
        }
        throw AssertionError("no page opened for $path")
    }

    private fun json(text: String) = JSONObject(text)

    @Test
    fun calendarFileTransferAndMediaAnswer() {
        var before = page.lastEvaluatedJavascript
        // The calendar is expected to open through an ACTION_VIEW intent started for a result,
        // answered here with RESULT_OK.
        bridge._callHandler("calendar", "1", """[{"action":"openCalendar","options":{"date":0}}]""")
        AppHost.idle()
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_VIEW }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(0, answer("calendar", before).getInt("code"))

        // target is inside cacheDir, where file_transfer is allowed to write.
        val target = File(activity.cacheDir, "page.html")
        val download = call("file_transfer", json("""{"action":"download","options":{"id":"d1",
            "source":"${TestApp.BACKEND.baseUrl()}/h5/index.html?title=Saved","target":"${target.path}"}}"""))
        assertEquals(0, download.getInt("code"))
        assertTrue(target.readText().contains("<title>Saved</title>"))
        val upload = """{"action":"upload","options":{"id":"u1","server":"${TestApp.BACKEND.baseUrl()}/api/routines/app/file/upload","filePath":"""
        val files = TestApp.BACKEND.media.files
        // The number of stored files before the first upload; only that upload is expected to add
        // to it.
        val stored = files.size
        assertEquals(0, call("file_transfer", json(upload + "\"${target.path}\"}}")).getInt("code"))
        assertTrue(files.values.any { "<title>Saved</title>" in String(it.bytes) })
        // outside the app's cache folder the page may neither write nor send a file
        val private = File(activity.filesDir, "page.html")
        assertEquals(-1, call("file_transfer", json("""{"action":"download","options":{"id":"d2",
            "source":"${TestApp.BACKEND.baseUrl()}/h5/index.html","target":"${private.path}"}}""")).getInt("code"))
        assertFalse(private.exists())
        // The file is written here so that the refused upload below is due to its location, not to
        // a missing file.
        private.writeText("private")
        assertEquals(-1, call("file_transfer", json(upload + "\"${private.path}\"}}")).getInt("code"))
        // Only the first upload was stored.
        assertEquals(stored + 1, files.size)

        // Eight bytes encoded as Base64 with no line breaks; only the answer code is checked, not
        // the saved image.
        val image = android.util.Base64.encodeToString(ByteArray(8) { it.toByte() }, android.util.Base64.NO_WRAP)
        assertEquals(0, call("saveImageToLib", json("""{"imgBase64":"$image"}""")).getInt("code"))
    }

    @Test
    fun barcodeScannerAnswersWhatTheScanPageRead() {
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        val opened = mutableListOf<String>()
        // Answers the Dart scheme channel itself: it records the URL the bridge routed and returns
        // code 0 with text QR-1.
        flutterEngine!!.dartExecutor.dartStandIn.answer("scheme", "process") { call, result ->
            opened += call.arguments as String
            result.success(mapOf("code" to 0, "data" to mapOf("text" to "QR-1")))
        }
        assertEquals("QR-1", data(call("barcode_scanner", json("""{"prompt":"Scan the code"}"""))).getString("text"))
        // The prompt must reach the scan route inside form-encoded params, with spaces as plus
        // signs.
        assertTrue(opened.single(), opened.single().startsWith("evydbh://page/qrcode?params=") && "Scan+the+code" in opened.single())
    }
}
