/*
 * Calls bridge handlers by name on a BridgePage. call returns the JSON answer, and data unwraps
 * its payload. The test covers device info, clipboard copy, a permission check, saving and reading
 * a key, a save without a key, the user and token, and a name that has no handler.
 */
package egnc.moh.base.web

import android.Manifest
import android.content.ClipboardManager
import com.blankj.utilcode.util.DeviceUtils
import egnc.moh.base.web.BridgePage.Companion.data
import egnc.moh.base.web.BridgePage.Companion.json
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The device, key/value store and account groups answer the page's callback; an unknown name answers -99999. */
@RunWith(RobolectricTestRunner::class)
class BridgeDeviceTest {

    @Test
    fun deviceStoreAndAccountAnswer() {
        val page = BridgePage()
        val device = data(page.call("device_info"))
        assertEquals(page.activity.packageName, device.getString("packageName"))
        assertEquals(DeviceUtils.getUniqueDeviceId(), device.getString("device_id"))
        // Code 0 is the success answer; the copied text is then read back from the system
        // clipboard.
        assertEquals(0, page.call("copy_text", json("""{"content":"KB-123"}""")).getInt("code"))
        val clipboard = page.activity.getSystemService(ClipboardManager::class.java)
        assertEquals("KB-123", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // CAMERA is not granted in the test app, so permit is false.
        assertFalse(data(page.call("check_permissions", JSONArray(listOf(Manifest.permission.CAMERA)))).getBoolean("permit"))

        assertEquals(0, page.call("save_key_with_value", json("""{"key":"step_goal","value":"8000"}""")).getInt("code"))
        assertEquals("8000", data(page.call("get_value_by_key", json("""{"key":"step_goal"}"""))).getString("value"))
        // A save with no key is refused with -1.
        assertEquals(-1, page.call("save_key_with_value", json("""{"value":"8000"}""")).getInt("code"))

        // user_info nests the member under userInfo; get_app_token answers under app_token.
        assertEquals("m-1", data(page.call("user_info")).getJSONObject("userInfo").getString("memberId"))
        assertEquals("token-1", data(page.call("get_app_token")).getString("app_token"))
        assertEquals(-99999, page.call("no_such_method").getInt("code"))
    }
}
