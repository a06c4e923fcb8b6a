/*
 * Plays Dart against the glucometer's native events: event and ask send a call through the
 * engine's dartStandIn and idle the main looper, flutterEvents reads back what native pushed to
 * Dart, and MeterStandIn plays the meter on Android's shadowed Bluetooth adapter, answering each
 * command type with queued packets. One test walks the whole session in order, since connecting
 * must come before readings and the permission requests reuse the app started at the beginning.
 */
package egnc.moh.obdetia.channel

import android.os.Looper
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import com.obdetia.glucometer.MeterStandIn
import com.ixsanex.mobile.route.flutterEngine
import com.obdetia.glucometer.model.BGMSendPacket
import com.welvolor.core.permission.PermissionActivity
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Dart drives the glucometer (scan, connect, stored and live readings, disconnect, permissions) over native events and Android's Bluetooth. */
@RunWith(RobolectricTestRunner::class)
class GlucometerBridgeTest {
    private val mac = "C0:26:DA:00:00:01"
    /**
     * A getter, so the engine is looked up on each use, after startSplash has created it.
     */
    private val dart get() = flutterEngine!!.dartExecutor.dartStandIn

    /** Calls a glucometer native event as Dart does and returns native's answer. */
    private fun event(name: String, params: Map<String, Any> = emptyMap()): Any? {
        var answer: Any? = "no answer"
        dart.nativeEvent("glucometer.$name", params, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(code: String, message: String?, details: Any?) { answer = "error $code" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        // Runs the work native posted to the main thread, so an answer given there is read before
        // returning.
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    /** The params of every flutter_event Dart got under name, oldest first. */
    private fun flutterEvents(name: String): List<Map<*, *>> = dart.received()
        .filter { it.channel == "scheme" && it.method == "flutter_event" && (it.arguments as Map<*, *>)["name"] == "glucometer.$name" }
        .map { (it.arguments as Map<*, *>)["params"] as Map<*, *> }

    /** A packet as the meter sends it: header, length, type, payload, checksum. */
    private fun packet(type: Int, vararg payload: Int): ByteArray {
        // The length byte is the payload size plus 4, so packet(5) with no payload carries 4 and a
        // seven-byte payload carries 11; the checksum over these bytes is appended last.
        val body = byteArrayOf(0x55, (payload.size + 4).toByte(), type.toByte()) + payload.map { it.toByte() }
        return body + BGMSendPacket.checksum(body, body.size)
    }

    @Test
    fun dartScansConnectsAndReadsStoredAndLiveReadings() {
        startSplash()
        val app = ApplicationProvider.getApplicationContext<Context>()
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // Bluetooth LE is reported as present but switched off first, so support and enablement
        // are checked apart.
        shadowOf(adapter).setEnabled(false)
        assertEquals(true, event("isDeviceSupport"))
        assertEquals(false, event("isBluetoothEnable"))
        shadowOf(adapter).setEnabled(true)
        assertEquals(true, event("isBluetoothEnable"))
        val meter = MeterStandIn(adapter, "Bioland-BGM 2.0", mac)
        val headphones = MeterStandIn(adapter, "Headphones", "11:22:33:44:55:66")

        assertEquals(true, event("startScan"))
        meter.advertise(-58)
        // The headphones advertise a stronger signal, but only the meter's name is reported to
        // Dart.
        headphones.advertise(-40)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("name" to "Bioland-BGM 2.0", "mac" to mac, "rssi" to -58, "status" to "success")),
            flutterEvents("scanListener"))
        assertEquals(true, event("stopScan"))
        assertEquals(mapOf("status" to "cancel"), flutterEvents("scanListener").last())

        assertEquals(true, event("connect", mapOf("mac" to mac)))
        // Connecting finishes later than the call, so this polls up to 40 times at 50 ms, about 2
        // seconds, idling the main looper each time.
        repeat(40) {
            if (flutterEvents("connectListener").isEmpty()) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertEquals(listOf(mapOf("mac" to mac, "status" to "success")), flutterEvents("connectListener"))

        // Stored readings: each one asks for the next, the end packet reports them together.
        meter.answer(3, packet(3, 26, 12, 1, 8, 30, 108, 0))
        meter.answer(3, packet(3, 26, 12, 2, 19, 5, 0x2C, 0x01))
        meter.answer(3, packet(5))
        assertEquals(true, event("getHistoryData", mapOf("mac" to mac, "maxCount" to "10")))
        shadowOf(Looper.getMainLooper()).idle()
        // One command 3 for each stored reading plus one that gets the end packet.
        assertEquals(listOf(3, 3, 3), meter.commands)
        assertEquals(listOf(mapOf("mac" to mac,
            "list" to """[{"value":6.0,"time":"2026-12-01 08:30"},{"value":16.7,"time":"2026-12-02 19:05"}]""")),
            flutterEvents("historyDataListener"))

        // Live reading: a measurement is started, the countdown passes, the reading arrives.
        meter.answer(0, packet(2, 5), packet(3, 26, 12, 17, 6, 10, 99, 0))
        assertEquals(true, event("getRealTimeData", mapOf("mac" to mac)))
        shadowOf(Looper.getMainLooper()).idle()
        // The last command sent must be 0, the one whose two queued packets produce the live
        // reading.
        assertEquals(0, meter.commands.last())
        assertEquals(listOf(mapOf("mac" to mac, "data" to """{"value":5.5,"time":"2026-12-17 06:10"}""")),
            flutterEvents("realTimeDataListener"))

        assertEquals(true, event("disconnect", mapOf("mac" to mac)))
        // Disconnecting reports through the same connectListener events as connecting.
        assertEquals(mapOf("mac" to mac, "status" to "disconnected"), flutterEvents("connectListener").last())

        // Dart asks for Bluetooth, then, once answered, for location while the first prompt's screen is still closing.
        val bluetooth = ask("requestBluetoothPermission")
        // The request shows its own PermissionActivity, built here from the intent the app
        // started.
        val first = Robolectric.buildActivity(PermissionActivity::class.java, AppHost.nextStarted(PermissionActivity::class.java)).setup()
        grant(first.get())
        assertEquals(true, bluetooth())
        val location = ask("requestLocationPermission")
        // The first screen is destroyed only after the location request has been sent, so the
        // second request must survive the first screen closing.
        first.pause().stop().destroy()
        grant(Robolectric.buildActivity(PermissionActivity::class.java, AppHost.nextStarted(PermissionActivity::class.java)).setup().get())
        assertEquals(true, location())
    }

    /** Calls a glucometer native event as Dart does; the returned function reads native's answer so far. */
    private fun ask(name: String): () -> Any? {
        // Captured by the returned closure, so the test can read an answer that arrives after a
        // later permission screen is granted.
        var answer: Any? = "no answer"
        dart.nativeEvent("glucometer.$name", emptyMap<String, Any>(), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(code: String, message: String?, details: Any?) { answer = "error $code" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return { answer }
    }

    /** The user allows what the permission screen asks for. */
    private fun grant(asking: PermissionActivity) {
        val prompt = shadowOf(asking).lastRequestedPermission
        // Grants on the app as well as delivering the result, so a later permission check by
        // native sees them held.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*prompt.requestedPermissions)
        asking.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
            IntArray(prompt.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(Looper.getMainLooper()).idle()
    }
}
