/*
 * Exposes glucometer operations to the scheme layer as named native events such as
 * "glucometer.startScan" and "glucometer.connect", each delegating to the GlucometerNativeUtils
 * singleton and answering through the callback's result. A caller invokes register() on the
 * companion, which creates the lazy shared instance and runs registerInit once per call.
 * Permission checks and requests use the current top activity, while Bluetooth, scan, connection
 * and data calls use the application context. The two permission requests hand result itself to
 * GlucometerNativeUtils, so their reply comes from there instead of from this handler.
 */
package egnc.moh.obdetia.channel

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.blankj.utilcode.util.ActivityUtils
import com.obdetia.glucometer.GlucometerNativeUtils
import com.welvolor.mobile.scheme.EVYDScheme
import egnc.moh.base.config.EvydEnvironment

/**
 * Holds no state; its only role is to install the event handlers below.
 */
class GlucometerBridge {
    /**
     * Private, so it only runs through register(); each registered event name maps to one
     * GlucometerNativeUtils call and passes along params where the event has them.
     */
    private fun registerInit() {
        // 检测权限
        EVYDScheme.getInstance().registerNativeEvent("glucometer.checkPermission") { _, result ->
            result.success(GlucometerNativeUtils.getInstance().checkPermissions(ActivityUtils.getTopActivity()))
        }

        // 判断蓝牙是否开启
        EVYDScheme.getInstance().registerNativeEvent("glucometer.isBluetoothEnable") { _, result ->
            result.success(GlucometerNativeUtils.getInstance().isBluetoothEnable(EvydEnvironment.getApp()))
        }

        // 判断设备是否支持
        EVYDScheme.getInstance().registerNativeEvent("glucometer.isDeviceSupport") { _, result ->
            result.success(GlucometerNativeUtils.getInstance().isDeviceSupport(EvydEnvironment.getApp()))
        }

        // 申请蓝牙权限
        EVYDScheme.getInstance().registerNativeEvent("glucometer.requestBluetoothPermission") { _, result ->
            GlucometerNativeUtils.getInstance().requestBluetoothPermission(ActivityUtils.getTopActivity(), result)
        }

        // 申请位置权限
        EVYDScheme.getInstance().registerNativeEvent("glucometer.requestLocationPermission") { _, result ->
            GlucometerNativeUtils.getInstance().requestLocationPermission(ActivityUtils.getTopActivity(), result)
        }


        // 跳转应用设置页
        EVYDScheme.getInstance().registerNativeEvent("glucometer.goSystemAppSetting") { _, result ->
            try {
                // A null top activity makes the packageName access below throw, which the catch
                // turns into a false reply.
                val app = ActivityUtils.getTopActivity()
                // Builds a "package:<packageName>" URI, the form the application-details settings
                // screen uses to pick which app to show.
                val packageURI = Uri.fromParts("package", app.packageName, null)
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
                //给intent添加FLAG_ACTIVITY_NEW_TASK标记, 将activity压入自己的task;
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Any launch failure, such as no activity handling the intent, also lands in the
                // catch block.
                app.startActivity(intent)
                // True only means the settings screen was launched, not that the user changed any
                // permission.
                result.success(true)
            } catch (e: Exception) {
                e.printStackTrace()
                // Failures are reported as false, not as an error, so the caller cannot tell why
                // the launch failed.
                result.success(false)
            }
        }

        // 开始搜寻设备
        EVYDScheme.getInstance().registerNativeEvent("glucometer.startScan") { params, result ->
            result.success(GlucometerNativeUtils.getInstance().startScan(EvydEnvironment.getApp(), params))
        }

        // 停止搜寻设备
        EVYDScheme.getInstance().registerNativeEvent("glucometer.stopScan") { _, result ->
            result.success(GlucometerNativeUtils.getInstance().stopScan(EvydEnvironment.getApp()))
        }

        // 连接设备
        EVYDScheme.getInstance().registerNativeEvent("glucometer.connect") { params, result ->
            result.success(GlucometerNativeUtils.getInstance().connect(EvydEnvironment.getApp(), params))
        }

        // 断开设备
        EVYDScheme.getInstance().registerNativeEvent("glucometer.disconnect") { params, result ->
            result.success(GlucometerNativeUtils.getInstance().disconnect(EvydEnvironment.getApp(), params))
        }

        // 获取历史数据
        EVYDScheme.getInstance().registerNativeEvent("glucometer.getHistoryData") { params, result ->
            result.success(GlucometerNativeUtils.getInstance().getHistoryData(EvydEnvironment.getApp(), params))
        }

        // 取消获取历史数据
        EVYDScheme.getInstance().registerNativeEvent("glucometer.stopGetHistoryData") { params, result ->
            result.success(GlucometerNativeUtils.getInstance().stopGetHistoryData(EvydEnvironment.getApp(), params))
        }

        // 获取实时数据
        EVYDScheme.getInstance().registerNativeEvent("glucometer.getRealTimeData") { params, result ->
            result.success(GlucometerNativeUtils.getInstance().getRealTimeData(EvydEnvironment.getApp(), params))
        }
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first access still builds a single
         * bridge.
         */
        @JvmStatic
        val instance by lazy { GlucometerBridge() }

        /**
         * Must run before the scheme side fires any glucometer event, or those events have no
         * handler here.
         */
        @JvmStatic
        fun register() {
            instance.registerInit()
        }
    }
}
