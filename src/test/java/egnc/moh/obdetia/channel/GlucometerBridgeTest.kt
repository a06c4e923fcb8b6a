package egnc.moh.obdetia.channel

import android.os.Looper
import com.inuker.bluetooth.library.BleSimulator
import com.ixsanex.mobile.route.flutterEngine
import com.obdetia.glucometer.model.BGMSendPacket
import com.obdetia.glucometer.util.Constant
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J31: Dart drives the glucometer (scan, connect, stored and live readings, disconnect) over native events. */
@RunWith(RobolectricTestRunner::class)
class GlucometerBridgeTest {
    private val mac = "C0:26:DA:00:00:01"
    private val service = UUID.fromString(Constant.GATT_SERVICE_PRIMARY)
    private val readable = UUID.fromString(Constant.CHARACTERISTIC_READABLE)
    private val dart get() = flutterEngine!!.dartExecutor.dartStandIn

    /** Calls a glucometer native event as Dart does and returns native's answer. */
    private fun event(name: String, params: Map<String, Any> = emptyMap()): Any? {
        var answer: Any? = "no answer"
        dart.nativeEvent("glucometer.$name", params, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(code: String, message: String?, details: Any?) { answer = "error $code" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    /** The params of every flutter_event Dart got under name, oldest first. */
    private fun flutterEvents(name: String): List<Map<*, *>> = dart.received()
        .filter { it.channel == "scheme" && it.method == "flutter_event" && (it.arguments as Map<*, *>)["name"] == "glucometer.$name" }
        .map { (it.arguments as Map<*, *>)["params"] as Map<*, *> }

    /** A packet as the meter sends it: header, length, type, payload, checksum. */
    private fun packet(type: Int, vararg payload: Int): ByteArray {
        val body = byteArrayOf(0x55, (payload.size + 4).toByte(), type.toByte()) + payload.map { it.toByte() }
        return body + BGMSendPacket.checksum(body, body.size)
    }

    private fun meterSends(bytes: ByteArray) {
        assertTrue(BleSimulator.notify(mac, service, readable, bytes))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Commands the app wrote to the meter (the command byte of each). */
    private fun commands() = BleSimulator.writes().map { it.value[2].toInt() }

    @Test
    fun dartScansConnectsAndReadsStoredAndLiveReadings() {
        startSplash()
        BleSimulator.reset()
        BleSimulator.addDevice("Bioland-BGM 2.0", mac, -58)
        BleSimulator.addDevice("Headphones", "11:22:33:44:55:66", -40)

        assertEquals(true, event("isDeviceSupport"))
        assertEquals(true, event("startScan"))
        assertEquals(listOf(mapOf("name" to "Bioland-BGM 2.0", "mac" to mac, "rssi" to -58, "status" to "success")),
            flutterEvents("scanListener"))
        assertEquals(true, event("stopScan"))
        assertEquals(mapOf("status" to "cancel"), flutterEvents("scanListener").last())

        assertEquals(true, event("connect", mapOf("mac" to mac)))
        repeat(40) {
            if (flutterEvents("connectListener").isEmpty()) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertEquals(listOf(mapOf("mac" to mac, "status" to "success")), flutterEvents("connectListener"))

        // Stored readings: each one asks for the next, the end packet reports them together.
        assertEquals(true, event("getHistoryData", mapOf("mac" to mac, "maxCount" to "10")))
        assertEquals(listOf(3), commands())
        meterSends(packet(3, 26, 12, 1, 8, 30, 108, 0))
        meterSends(packet(3, 26, 12, 2, 19, 5, 0x2C, 0x01))
        meterSends(packet(5))
        assertEquals(listOf(3, 3, 3), commands())
        assertEquals(listOf(mapOf("mac" to mac,
            "list" to """[{"value":6.0,"time":"2026-12-01 08:30"},{"value":16.7,"time":"2026-12-02 19:05"}]""")),
            flutterEvents("historyDataListener"))

        // Live reading: a measurement is started, the countdown passes, the reading arrives.
        assertEquals(true, event("getRealTimeData", mapOf("mac" to mac)))
        assertEquals(0, commands().last())
        meterSends(packet(2, 5))
        meterSends(packet(3, 26, 12, 17, 6, 10, 99, 0))
        assertEquals(listOf(mapOf("mac" to mac, "data" to """{"value":5.5,"time":"2026-12-17 06:10"}""")),
            flutterEvents("realTimeDataListener"))

        assertEquals(true, event("disconnect", mapOf("mac" to mac)))
        assertEquals(mapOf("mac" to mac, "status" to "disconnected"), flutterEvents("connectListener").last())
        assertEquals(false, BleSimulator.getDevice(mac).connected)
    }
}
