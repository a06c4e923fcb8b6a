/*
 * Checks the reply to initialize when the adapter is switched off after the app has started. The
 * call goes through the engine's Dart-side hook, and the main looper is drained so that the
 * plugin's reply runs. Only the error details are compared, as a map.
 */
package com.welvolor.ble.bluetooth

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** evyd_bluetooth initialize with Bluetooth off: Dart is told it is disabled instead of waiting forever. */
@RunWith(RobolectricTestRunner::class)
class BluetoothPluginInitTest {

    @Test
    fun initializeWithBluetoothOffAnswersDisabled() {
        startSplash()
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        // The placeholder survives if no callback fires, so a missing reply fails the final
        // equality.
        var details: Any? = "no answer"
        flutterEngine!!.dartExecutor.dartStandIn.call("evyd_bluetooth", "initialize", null, object : MethodChannel.Result {
            override fun success(result: Any?) { details = "success $result" }
            // Only errorDetails is kept, because the asserted status map arrives there.
            override fun error(code: String?, message: String?, errorDetails: Any?) { details = errorDetails }
            override fun notImplemented() { details = "notImplemented" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("status" to "disabled", "message" to "Bluetooth not enabled"), details)
    }
}
