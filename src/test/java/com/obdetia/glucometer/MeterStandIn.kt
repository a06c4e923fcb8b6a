package com.obdetia.glucometer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import com.obdetia.glucometer.util.Constant
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the glucometer, a device: a BLE meter played over Robolectric's Bluetooth. It advertises its name
 * to the app's running scans, accepts the app's GATT connection with the meter's service (a write and a notify
 * characteristic), records each command the app writes, and answers a command with the packets a test queued.
 */
class MeterStandIn(private val adapter: BluetoothAdapter, private val name: String, val mac: String) {
    private val device = adapter.getRemoteDevice(mac)
    private val service = BluetoothGattService(UUID.fromString(Constant.GATT_SERVICE_PRIMARY), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val readable = BluetoothGattCharacteristic(UUID.fromString(Constant.CHARACTERISTIC_READABLE),
        BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ)
    private val writable = BluetoothGattCharacteristic(UUID.fromString(Constant.CHARACTERISTIC_WRITEABLE),
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val replies = mutableMapOf<Int, ArrayDeque<List<ByteArray>>>()
    private var app: BluetoothGattCallback? = null
    private var gatt: BluetoothGatt? = null
    /** The command byte of every command the app wrote, oldest first. */
    val commands = mutableListOf<Int>()

    init {
        service.addCharacteristic(readable)
        service.addCharacteristic(writable)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { g -> Handler(Looper.getMainLooper()).post { accept(g) } }
    }

    /** Sends the advertisement to every scan the app runs. */
    fun advertise(rssi: Int) = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
        .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, rssi, 0L)) }

    /** The next time the app writes command, the meter answers with packets. */
    fun answer(command: Int, vararg packets: ByteArray) {
        replies.getOrPut(command) { ArrayDeque() }.add(packets.toList())
    }

    /** The meter drops the link. */
    fun dropLink() = shadowOf(gatt!!).notifyDisconnection(mac)

    private fun accept(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val appCallback = shadow.gattCallback
        app = appCallback
        gatt = g
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(readable)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                appCallback.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(gatt, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val command = c.value[2].toInt()
                commands += command
                appCallback.onCharacteristicWrite(gatt, c, status)
                val packets = replies[command]?.removeFirstOrNull() ?: return
                Handler(Looper.getMainLooper()).post { packets.forEach { appCallback.onCharacteristicChanged(gatt, readable, it) } }
            }
        })
        shadow.notifyConnection(mac)
    }
}
