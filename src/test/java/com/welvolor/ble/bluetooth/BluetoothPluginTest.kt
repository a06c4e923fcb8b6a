/*
 * Runs the bluetooth channel through one session against Robolectric's Bluetooth shadows. The
 * session initializes, scans and stops, connects, queries, disconnects, and then uses a device
 * that drops and regains its link. The call helper sends each method through the engine's
 * Dart-side hook and drains the main looper. It then runs a device-side action, such as a
 * simulated connection change, and drains again before returning what the result callback
 * captured. Events the plugin pushes, such as ble.scanResult, are read back from the messages the
 * Dart side received.
 */
package com.welvolor.ble.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Dart drives the evyd_bluetooth channel (initialize, scan, connect, disconnect, a device's own reconnect) against Android's Bluetooth. */
@RunWith(RobolectricTestRunner::class)
class BluetoothPluginTest {
    /**
     * Connect, isConnected and disconnect all key on this address string.
     */
    private val mac = "C0:26:DA:00:00:02"
    /**
     * This is a getter, so flutterEngine!! is evaluated at each use, after startSplash has run,
     * not when the test instance is created.
     */
    private val dart get() = flutterEngine!!.dartExecutor.dartStandIn
    private val adapter get() =
        ApplicationProvider.getApplicationContext<Context>().getSystemService(BluetoothManager::class.java).adapter

    /**
     * Calls method on evyd_bluetooth as Dart does, lets the device side act, and returns the answer
     * ("error <details>" / "notImplemented" for those).
     */
    private fun call(method: String, args: Map<String, Any>? = null, deviceSide: () -> Unit = {}): Any? {
        // It stays "no answer" if the plugin never replies, so the assertion shows the missing
        // reply rather than null.
        var answer: Any? = "no answer"
        dart.call("evyd_bluetooth", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(code: String?, message: String?, details: Any?) { answer = "error $details" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        // The first idle lets the plugin handle the call before the device reacts. The second
        // delivers whatever the device side triggered, before the answer is read.
        shadowOf(Looper.getMainLooper()).idle()
        deviceSide()
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    @Test
    fun dartScansConnectsAndDisconnects() {
        startSplash()
        // The adapter is enabled first; the disabled case is the one BluetoothPluginInitTest
        // checks.
        shadowOf(adapter).setEnabled(true)
        assertEquals(true, call("initialize"))

        assertEquals(true, call("startScan"))
        // Advertisement: flags, then the complete local name.
        val name = "Bioland-BGM".toByteArray()
        val adv = byteArrayOf(2, 0x01, 0x06, (name.size + 1).toByte(), 0x09) + name
        // The record is parsed from raw advertising bytes so that the scan result carries a name
        // for the plugin to report.
        val record = ReflectionHelpers.callStaticMethod<ScanRecord>(
            ScanRecord::class.java, "parseFromBytes", ClassParameter.from(ByteArray::class.java, adv))
        // This uses the same address as mac, so the scan result and the later connect refer to one
        // device.
        val device = adapter.getRemoteDevice(mac)
        // The system reports the advertisement to the scan the plugin started.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, record, -61, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        // Filtering on channel and method keeps other traffic to Dart out of the list.
        val found = dart.received().filter { it.channel == "evyd_bluetooth" && it.method == "ble.scanResult" }
            .map { it.arguments as Map<*, *> }
        // The list must hold exactly one entry, with rssi -61 as sent, so a duplicate report
        // fails.
        assertEquals(listOf(listOf(mac, "Bioland-BGM", -61, "scanResult")),
            found.map { listOf(it["address"], it["name"], it["rssi"], it["status"]) })
        assertEquals(true, call("stopScan"))

        // The connected state is simulated as deviceSide, after the plugin has begun connecting
        // and before its answer is read.
        assertEquals(true, call("connect", mapOf("address" to mac)) {
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        })
        // isConnected answers with a map; its isConnected key follows the simulated link state.
        assertEquals(true, (call("isConnected", mapOf("address" to mac)) as Map<*, *>)["isConnected"])

        // The plugin serves no plain characteristic write or read on this channel.
        assertEquals("notImplemented", call("write", mapOf("address" to mac)))
        // read is answered as not implemented, like write just above.
        assertEquals("notImplemented", call("read", mapOf("address" to mac)))

        // Disconnect likewise gets its state change between the two idles.
        assertEquals(true, call("disconnect", mapOf("address" to mac)) {
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        })
        assertEquals(false, (call("isConnected", mapOf("address" to mac)) as Map<*, *>)["isConnected"])

        // A device connected with autoConnect loses its link and comes back on its own.
        val meter = adapter.getRemoteDevice("C0:26:DA:00:00:03")
        // autoConnect true is the case under test; the first connection still arrives through
        // deviceSide.
        assertEquals(true, call("connect", mapOf("address" to meter.address, "autoConnect" to true)) {
            shadowOf(meter).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        })
        // These changes run outside call. The next call drains the looper before isConnected is
        // asked.
        shadowOf(meter).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        shadowOf(meter).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // True here means the plugin followed the link back up without a second connect call.
        assertEquals(true, (call("isConnected", mapOf("address" to meter.address)) as Map<*, *>)["isConnected"])
    }
}
