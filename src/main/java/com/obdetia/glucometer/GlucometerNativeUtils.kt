/*
 * Links Flutter calls to the Bluetooth glucometer layer in ZBleManager. Flutter calls come in
 * through the public methods, which read loosely typed params maps and pass them on as strings.
 * Events from ZBleManager come back through an anonymous GlucometerListener and are sent to
 * Flutter as named events through EVYDScheme. That listener is registered only by isDeviceSupport,
 * so Flutter must call it before scanning or connecting, or no events will arrive. The permission
 * helpers check and request Bluetooth and location permissions, choosing the Bluetooth set by SDK
 * level.
 */
package com.obdetia.glucometer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import com.blankj.utilcode.util.GsonUtils
import com.obdetia.glucometer.model.GlucoseItemModel
import com.obdetia.glucometer.util.ZBleManager
import com.welvolor.core.permission.OnPermissionResultListener
import com.welvolor.core.permission.PermissionManager
import com.welvolor.core.permission.PermissionSP
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import com.inuker.bluetooth.library.model.BleGattProfile
import com.inuker.bluetooth.library.search.SearchResult
import io.flutter.plugin.common.MethodChannel
import kotlin.LazyThreadSafetyMode

class GlucometerNativeUtils {

    companion object {

        /**
         * A lazy, synchronized singleton, so all callers share one instance no matter which thread
         * first calls getInstance.
         */
        @get:JvmName("instance")
        private val instance: GlucometerNativeUtils by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            GlucometerNativeUtils()
        }

        public fun getInstance(): GlucometerNativeUtils {
            return instance
        }

        /**
         * Scan results are forwarded only when the device name contains this text.
         */
        const val DEVICE_NAME_TAG = "Bioland-BGM"

    }

    private fun log(msg: String){
        EvydLog.d("[Glucometer] Native",    msg)
    }

    /**
     * 初始化
     */
    private fun initBle(context: Context){
        // Registers a new listener each time it is called; each callback maps one ZBleManager
        // event to a Flutter event name and a small map payload.
        ZBleManager.getInstance().initBle(context,object :GlucometerListener{
            override fun onSearchStopped() {
                EVYDScheme.getInstance().callFlutterEvent("glucometer.scanListener",mapOf(
                    "status" to "stop"
                ), null)
            }

            override fun onSearchCanceled() {
                EVYDScheme.getInstance().callFlutterEvent("glucometer.scanListener",mapOf(
                    "status" to "cancel"
                ), null)
            }

            override fun onDeviceFounded(device: SearchResult) {
                val name = device.name
                // For example, a device named "Bioland-BGM-01" passes, while any name without the
                // tag is dropped without being logged or forwarded.
                if(!name.contains(DEVICE_NAME_TAG)){
                    return;
                }
                log("onDeviceFounded name:${device.name} address:${device.address} rssi:${device.rssi}")
                EVYDScheme.getInstance().callFlutterEvent("glucometer.scanListener",mapOf(
                    "name" to device.name,
                    "mac" to device.address,
                    "rssi" to device.rssi,
                    "status" to "success"
                ), null)

            }

            override fun onDisConnected(mac: String) {
                log("onDisConnected mac:${mac}")
                EVYDScheme.getInstance().callFlutterEvent("glucometer.connectListener",mapOf(
                    "mac" to mac,
                    "status" to "disconnected"
                ), null)
            }

            override fun onConnectFail(mac: String, msg: String) {
                log("onConnectFail mac:${mac} msg:${msg}")
                EVYDScheme.getInstance().callFlutterEvent("glucometer.connectListener",mapOf(
                    "mac" to mac,
                    "status" to "failed",
                    "msg" to msg
                ), null)
            }

            // The GATT profile is not passed on; Flutter gets only the mac and a success status.
            override fun onConnectSuccess(data: BleGattProfile?, mac: String) {
                log("onConnectSuccess")

                EVYDScheme.getInstance().callFlutterEvent("glucometer.connectListener",mapOf(
                    "mac" to mac,
                    "status" to "success"
                ), null)

            }

            // The serial number is only logged, with no Flutter event sent.
            override fun onGetSnNumber(suNumber: String?) {
                log("onGetSnNumber suNumber:${suNumber}")
            }

            override fun onGetRealTimeData(mac: String?, item: GlucoseItemModel) {
                log("onGetRealTimeData mac:${mac} item:${item}")


                // Calling toString on a null mac gives the text "null", so the payload value is
                // always a non-null string.
                EVYDScheme.getInstance().callFlutterEvent("glucometer.realTimeDataListener",mapOf(
                    "mac" to mac.toString(),
                    "data" to GsonUtils.toJson(item)
                ), null)

            }

            override fun onGetHistoryData(mac: String?, list: List<GlucoseItemModel>) {

                // The whole history list is serialized into a single JSON array string.
                EVYDScheme.getInstance().callFlutterEvent("glucometer.historyDataListener",mapOf(
                    "mac" to mac.toString(),
                    "list" to GsonUtils.toJson(list)
                ), null)

            }

        })
    }


    fun startScan(context: Context, params: Map<String, Any>): Boolean {
        // A missing maxTime becomes an empty string; ZBleManager decides how to handle that.
        val maxTime = params["maxTime"]?.toString() ?:""

        return ZBleManager.getInstance().scan(maxTime)
    }

    fun stopScan(context: Context): Boolean {

        return ZBleManager.getInstance().cancelScan()
    }
    fun  connect (context: Context, params: Map<String, Any>):Boolean{
        // A missing mac becomes an empty string rather than failing here, so the Boolean from
        // ZBleManager is the only sign of bad input.
        val mac = params["mac"]?.toString() ?:""
        val maxTime = params["maxTime"]?.toString() ?:""

        return ZBleManager.getInstance().connect(mac, maxTime)
    }
    fun  disconnect (context: Context, params: Map<String, Any>):Boolean{
        val mac = params["mac"]?.toString() ?:""

        return ZBleManager.getInstance().disconnect(mac)
    }

    fun  getHistoryData (context: Context, params: Map<String, Any>):Boolean{
        val mac = params["mac"]?.toString() ?:""
        val maxCount = params["maxCount"]?.toString() ?:""

        // The method name is used as ZBleManager declares it; maxCount is passed as text, such as
        // "50".
        return ZBleManager.getInstance().getHistoryDaya(mac, maxCount)
    }

    fun  stopGetHistoryData (context: Context, params: Map<String, Any>):Boolean{

        return ZBleManager.getInstance().stopGetHistoryData()
    }

    fun  getRealTimeData (context: Context, params: Map<String, Any>):Boolean{
        val mac = params["mac"]?.toString() ?:""


        // A real-time reading is started through toMeasure, and its results arrive later through
        // onGetRealTimeData.
        return ZBleManager.getInstance().toMeasure(mac)
    }


    /**
     * 检测蓝牙，位置权限
     */
    fun checkPermissions(activity: Activity): Map<String, Boolean> {
        // Only missing permission groups get an entry, so an empty map means both groups are
        // granted. Each value is the negation of the status PermissionSP stores for the first
        // permission of that group.
        val result = mutableMapOf<String, Boolean>()
        if (!PermissionManager.checkMulti(activity, bluetoothPermissions())) {
            result["bluetooth"] =
                !PermissionSP.getPermissionRequestStatue(activity, bluetoothPermissions()[0])
        }
        if (!PermissionManager.checkMulti(activity, locationPermissions())) {
            result["location"] =
                !PermissionSP.getPermissionRequestStatue(activity, locationPermissions()[0])
        }


        return result
    }

    fun isDeviceSupport(context: Context): Boolean {
        // Registering the listener here, before the support check, sets up the event path that the
        // scan and connect calls rely on.
        initBle(context)
        return ZBleManager.getInstance().isBleSupported()
    }
    fun isBluetoothEnable(context: Context): Boolean {

        // Does not call initBle, so on its own it does not register the event listener.
        return ZBleManager.getInstance().isBluetoothOpened()
    }

    fun requestBluetoothPermission(activity: Activity, result: MethodChannel.Result) {
        // The Flutter result is answered exactly once, with true only when every requested
        // permission is granted.
        PermissionManager.request(
            activity,
            bluetoothPermissions(),
            object : OnPermissionResultListener {
                override fun onAllGranted(allPermissions: Array<out String>) {
                    result.success(true)
                }

                override fun onDined(dinedPermissions: Array<out String>) {
                    result.success(false)
                }
            })
    }


    /**
     * 定位权限
     */
    private fun locationPermissions(): Array<String> {
        return arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    /**
     * 蓝牙权限
     */
    private fun bluetoothPermissions(): Array<String> {
        // From SDK 31 on, Bluetooth access is split into the scan and connect runtime permissions;
        // older levels use the legacy pair.
        return if (Build.VERSION.SDK_INT >= 31) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        } else {
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
            )
        }
    }
    /**
     * Works like requestBluetoothPermission, but asks for coarse and fine location together.
     */
    fun requestLocationPermission(activity: Activity, result: MethodChannel.Result) {
        PermissionManager.request(
            activity,
            locationPermissions(),
            object : OnPermissionResultListener {
                override fun onAllGranted(allPermissions: Array<out String>) {
                    result.success(true)
                }

                override fun onDined(dinedPermissions: Array<out String>) {
                    result.success(false)
                }
            })
    }



}
