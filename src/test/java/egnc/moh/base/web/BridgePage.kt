package egnc.moh.base.web

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.base.R
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * A signed-in user (member m-1, token token-1) on a page of the app's H5 server in WebViewActivity. The test
 * plays the page's script: it calls `flutter_inappwebview._callHandler(name, id, argsJson)` and reads what
 * the activity evaluated back into the page.
 */
class BridgePage {
    val activity: WebViewActivity
    val page: ShadowWebView
    val bridge: JavaScriptInjector
    private var ids = 0

    init {
        AppHost.startSplash() // the app restarts itself when its first screen is not the launcher
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1",
            UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }, null))
        val intent = Intent(ApplicationProvider.getApplicationContext(), WebViewActivity::class.java)
            .putExtra(Constants.WEB_LOAD_URL, TestApp.BACKEND.baseUrl() + "/h5/index.html?title_bar=yes")
        activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        page = shadowOf(activity.findViewById<CommonWebView>(R.id.webview).webView)
        bridge = page.getJavascriptInterface("flutter_inappwebview") as JavaScriptInjector
        AppHost.idle()
    }

    /** Calls the bridge as the page's script does, with the arguments as its JSON array. */
    fun send(name: String, vararg args: Any) {
        bridge._callHandler(name, (++ids).toString(), JSONArray(args.toList()).toString())
    }

    /** Calls the bridge and returns what the page's `<name>Callback` got: {code, data, message}. */
    fun call(name: String, vararg args: Any): JSONObject {
        val before = page.lastEvaluatedJavascript
        send(name, *args)
        return answer(name, before)
    }

    /** The next `<name>Callback` the page gets after the script `before`. */
    fun answer(name: String, before: String?): JSONObject =
        JSONObject(script(before, "window.flutter_inappwebview[\"${name}Callback\"]("))

    /** Routes a scheme URL through the bridge and returns the detail of the page's next `schemeCallback` event. */
    fun scheme(uri: String): JSONObject {
        val before = page.lastEvaluatedJavascript
        bridge._callHandler(uri, (++ids).toString(), "[]")
        return JSONObject(script(before, "window.dispatchEvent(new CustomEvent(\"schemeCallback\",{detail:").dropLast(2))
    }

    private fun script(before: String?, prefix: String): String {
        repeat(100) {
            AppHost.idle()
            val js = page.lastEvaluatedJavascript
            if (js !== before && js != null && js.startsWith(prefix)) return js.substring(prefix.length, js.length - 2)
            Thread.sleep(50)
        }
        throw AssertionError("no answer $prefix; last script: ${page.lastEvaluatedJavascript}")
    }

    /** The route's page the call opened for a result (pages the app's start opens are passed over); the test answers it as that page does. */
    fun answerPage(path: String, resultCode: Int, result: Intent?): Intent {
        val page = ARouter.getInstance().build(path).also { LogisticsCenter.completion(it) }.destination.name
        repeat(100) {
            val started = shadowOf(activity).nextStartedActivityForResult
            if (started?.intent?.component?.className == page) {
                shadowOf(activity).receiveResult(started.intent, resultCode, result)
                return started.intent
            }
            if (started == null) {
                Thread.sleep(50)
                AppHost.idle()
            }
        }
        throw AssertionError("no page opened for $path")
    }

    companion object {
        fun data(answer: JSONObject) = JSONObject(answer.getString("data"))
        fun json(text: String) = JSONObject(text)
    }
}
