/*
 * Runs the camera branch of common/photo for a signed-in user and follows the permission flow to a
 * denied system prompt. The flow goes from the in-app explainer through PermissionActivity to that
 * prompt. The stored account and first-install flag are written before the splash, and the Flutter
 * activity is built before the route is handled. The caller must receive only the permission error
 * code, and the settings dialog must remain visible after the asking activity finishes.
 */
package com.welvolor.core.permission

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The camera photo asks through the explainer, then PermissionActivity and the system prompt;
 * a refusal shows the settings dialog and answers the photo caller its permission error (102).
 */
@RunWith(RobolectricTestRunner::class)
class PermissionRequestTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Success data and bare error codes land in one list, so the final assert also proves that no
     * success arrived alongside the 102.
     */
    private val answers = mutableListOf<Any?>()
    private val caller = object : ISchemeCallback {
        override fun onResult(schemeResponse: SchemeResponse) { answers += schemeResponse.data }
        override fun onError(code: Int, eror: Any?) { answers += code }
    }

    @Test
    fun aRefusedCameraShowsTheSettingsDialogAndAnswersThePermissionError() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Written before startSplash so the state exists when startup runs; the saved account
        // follows.
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        val user = UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1", user, null))
        AppHost.startSplash()
        // BruneiFlutterActivity is built from the intent the splash started, so it is running
        // before the photo route is handled.
        Robolectric.buildActivity(BruneiFlutterActivity::class.java, AppHost.nextStarted()).setup()
        AppHost.idle()
        // type camera asks for a photo from the camera; the module value is passed along but
        // nothing here checks it.
        val params = URLEncoder.encode("""{"type":"camera","module":"food"}""", "UTF-8")
        Router.getInstance().handle("evydbh://common/photo?params=$params", caller)
        AppHost.idle()

        // The explainer text appears before any system prompt, and tapping Allow continues to
        // PermissionActivity.
        compose.onNodeWithText("Allow camera access to take photos.").assertExists()
        compose.onNodeWithText("Allow").performClick()
        val asking = Robolectric.buildActivity(PermissionActivity::class.java, AppHost.nextStarted(PermissionActivity::class.java)).setup().get()
        val prompt = shadowOf(asking).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), prompt.requestedPermissions.toList())
        // By the time the system prompt is answered, the default permission preferences already
        // hold perm-group-2 as true, marking the group as asked.
        assertTrue(app.getSharedPreferences(PermissionSP.TYPE_DEFAULT, Context.MODE_PRIVATE).getBoolean("perm-group-2", false))
        // Feeds the denial straight into onRequestPermissionsResult with the request code and
        // permissions the prompt recorded, simulating a user refusing the camera.
        asking.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        AppHost.idle()

        // Only error code 102 reaches the photo caller, with no success data.
        assertEquals(listOf<Any?>(102), answers)
        assertTrue(asking.isFinishing)
        // The follow-up dialog with the shorter title is on screen after the refusal.
        compose.onNodeWithText("Allow camera access").assertExists()
    }
}
