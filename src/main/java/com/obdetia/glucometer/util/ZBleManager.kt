/*
 * Drives one Bluetooth glucometer through a shared singleton that wraps a BluetoothClient for
 * scanning, connecting and packet exchange, and reports results to a GlucometerListener. initBle
 * must run first, because it creates the client and the scan, connection and notify listeners that
 * the other methods use. After connect, toMeasure or getHistoryDaya re-subscribes to the readable
 * characteristic. A successful subscription posts a message to MyHandler, which writes a request
 * packet. Incoming notifications are then parsed and either forwarded as a single reading or
 * collected into mHistoryList. The fields isGettingHistoryData, mHistoryListMaxCount, macAddress
 * and isDeviceConnected are shared by these callbacks and decide which path each packet takes.
 */
package com.obdetia.glucometer.util

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.Log
import com.blankj.utilcode.util.GsonUtils
import com.obdetia.glucometer.GlucometerListener
import com.obdetia.glucometer.model.BGMRecvPacket
import com.obdetia.glucometer.model.BGMSendPacket
import com.obdetia.glucometer.model.GlucoseItemModel
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.Constants
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener
import com.inuker.bluetooth.library.connect.options.BleConnectOptions
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse
import com.inuker.bluetooth.library.search.SearchRequest
import com.inuker.bluetooth.library.search.SearchResult
import com.inuker.bluetooth.library.search.response.SearchResponse
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Reached only through instance or getInstance, so every caller shares one client, one handler and
 * one set of connection state.
 */
class ZBleManager private constructor() {

    private var mContext: Context? = null

    //  BLE核心
    private var mBluetoothClient: BluetoothClient? = null

    // 搜索监听类
    private var mScanListener: SearchResponse? = null

    // 连接状态监听类
    private var mConnectListener: BleConnectStatusListener? = null

    // 数据通道开启监听类
    private var mIndicateNotifyListener: BleNotifyResponse? = null
    /**
     * Set to true only by the STATUS_CONNECTED status callback and set to false on disconnect.
     * connect uses it to skip reconnecting, and toMeasure and getHistoryDaya use it to reject a
     * known but disconnected device.
     */
    private var isDeviceConnected = false
    /**
     * Address of the device from the latest connect call. indicate, unIndicate, write and both
     * data callbacks always target this address, and it stays null until connect runs.
     */
    private var macAddress: String? = null
    private var glucometerListener: GlucometerListener? = null

    // 是否在拉取历史数据
    private var isGettingHistoryData = false
    /**
     * Handler() binds to the looper of the thread that first touches instance. Queued writes
     * therefore run on that thread, after the notify callback that posted them has returned.
     */
    private val handler = MyHandler(WeakReference(this))

    // 历史数据列表
    private var mHistoryList = mutableListOf<GlucoseItemModel>()
    /**
     * Sets the history limit. A value of 0 means collecting has stopped: new records are dropped,
     * and neither an Over packet nor a write failure reports. A value of -1 means no limit. A
     * positive value N means the list is reported once it holds N records.
     */
    private var mHistoryListMaxCount = 0
    /**
     * Guards initBle so that a second call keeps the first context and listener. clean resets it
     * so initBle can run again.
     */
    private var isInit = false

    /**
     * Holds the pending delayed connect. A new connect disposes it, so only the most recent
     * request dials.
     */
    private var mDisposable: Disposable? = null

    companion object {
        /**
         * The JVM getter is named instance(), and getInstance offers a second static entry point
         * for Java callers. The synchronized lazy builds the singleton once, even across threads.
         */
        @get:JvmName("instance")
        val instance: ZBleManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { ZBleManager() }
        @JvmStatic fun getInstance() = instance
        private const val MSG_DATA_REAL_TIME = 0
        private const val MSG_DATA_HISTORY = 3
        private const val MAX_HISTORY_LIST_DEFAULT_COUNT = 10
        /**
         * Connect and service-discovery timeout in milliseconds, used when maxTime is empty or not
         * an integer.
         */
        private const val CONNECT_TIME_OUT = 5000
    }

    private fun log(msg: String) {
        Log.i("[Glucometer] ZBLE", msg)
    }

    private fun error(msg: String, tr: Throwable? = null) {
        Log.e("[Glucometer] ZBLE", msg, tr)
    }


    /**
     * Runs once per init cycle. The three listener objects built here must exist before scan,
     * connect or indicate pass them to the client.
     */
    fun initBle(context: Context, listener: GlucometerListener) {
        if (isInit) {
            return
        }
        isInit = true
        glucometerListener = listener
        mContext = context
        mBluetoothClient = BluetoothClient(context)
        initScanListener()
        initConnectListener()
        initIndicateNotifyListener()
    }

    /**
     * 数据通道开启监听初始化
     */
    @Suppress("DEPRECATION")
    private fun initIndicateNotifyListener() {
        mIndicateNotifyListener = object : BleNotifyResponse {
            // 设备主动推送的数据
            override fun onNotify(service: UUID, character: UUID, value: ByteArray) {

                log("onNotify value:${Arrays.toString(value)}")
                // 下面这个就是根据这个值来取出里面的数据
                val packet = BGMRecvPacket(value)
                if (packet.type == 0.toByte()) {
                    log("onNotify value: type = Packet_Type_Info")
                    glucometerListener?.onGetSnNumber(packet.deviceSN)
                } else if (2.toByte() == packet.type) {
                    log("onNotify value: type = Packet_Type_CountDown")
                    log("测量倒计时: ${packet.countDown.toInt()}秒")
                } else if (3.toByte() == packet.type) {
                    log("onNotify value: type = Packet_Type_Data")
                    val model = GlucoseItemModel()
                    // 血糖值，单位：mmol/L
                    model.value = packet.dataOfmmol
                    // 测量时间
                    model.time = packet.measureTime
                    log("收到一条数据 测量值：${model.value} 时间：${model.time}")
                    // 如果是获取历史数据
                    if (isGettingHistoryData) {
                        // After stopGetHistoryData the limit is 0, so a record that arrives late
                        // is discarded without being added.
                        if (mHistoryListMaxCount == 0) {
                            return
                        }
                        mHistoryList.add(model)
                        // Unlimited mode adds each record and asks for the next one. The list is
                        // delivered only by an Over packet, a failed write or stopGetHistoryData.
                        if (mHistoryListMaxCount == -1) {
                            handler.sendEmptyMessage(MSG_DATA_HISTORY)
                            return
                        }
                        // For example, with a limit of 2, the first record gives size 1 < 2 and
                        // requests another, and the second gives size 2 and reports.
                        // isGettingHistoryData stays true, so any further record grows the list
                        // and reports again.
                        if (mHistoryList.size < mHistoryListMaxCount) {

                            handler.sendEmptyMessage(MSG_DATA_HISTORY)
                        } else {
                            // The listener receives mHistoryList itself, and the next toMeasure or
                            // getHistoryDaya clears that same list in place.
                            callbackHistoryData("已获取10条数据数据，回调flutter")
                        }
                    } else {
                        // 这个是实时数据
                        callbackRealTimeData(model)
                    }
                } else if (5.toByte() == packet.type) {
                    log("onNotify value: type = Packet_Type_Over")
                    // An Over packet delivers whatever history has been collected so far. It is
                    // ignored when the limit is 0, because stopGetHistoryData has already
                    // reported.
                    if (isGettingHistoryData && mHistoryListMaxCount != 0) {
                        callbackHistoryData("收到05结束包，提前回调flutter")
                        return
                    }
                    log("收到05结束包，但是不是拉历史数据")
                } else {
                    log("unknown type:${packet.type}")
                }
            }

            // 数据通道开启结果
            override fun onResponse(code: Int) {
                // On subscription success, the request that matches the current mode is posted to
                // MyHandler rather than written from inside this callback.
                if (code == 0) {
                    log("onIndicateSuccess")
                    // 获取历史数据
                    if (isGettingHistoryData) {
                        handler.sendEmptyMessage(MSG_DATA_HISTORY)
                    } else {
                        handler.sendEmptyMessage(MSG_DATA_REAL_TIME)
                    }
                } else if (-1 == code) {
                    log("onIndicateFailure")
                    if (isGettingHistoryData) {
                        callbackHistoryData("onIndicateFailure")
                    }
                } else {
                    log("indicate onResponse code:$code")
                    if (isGettingHistoryData) {
                        callbackHistoryData("indicate onResponse code:$code")
                    }
                }
            }
        }
    }

    /**
     * 连接状态监听初始化
     */
    private fun initConnectListener() {
        mConnectListener = object : BleConnectStatusListener() {
            override fun onConnectStatusChanged(mac: String, status: Int) {
                when (status) {
                    Constants.STATUS_DISCONNECTED -> {
                        log("onConnectStatusChanged state disconnected")
                        // 之前连接成功才判断 防止其他连接失败情况导致的断开
                        if (isDeviceConnected) {
                            isDeviceConnected = false
                            glucometerListener?.onDisConnected(mac)
                        }
                    }
                    Constants.STATUS_CONNECTED -> {
                        log("onConnectStatusChanged state connected")
                        // Only this status callback sets the flag. The connect result callback in
                        // connectRunnable reports success but does not touch it.
                        isDeviceConnected = true
                    }
                    else -> log("onConnectStatusChanged state unknown $status")
                }
            }
        }
    }

    private fun initScanListener() {
        mScanListener = object : SearchResponse {
            override fun onSearchStarted() {
                log("onSearchStarted")
            }

            override fun onDeviceFounded(device: SearchResult) {
                glucometerListener?.onDeviceFounded(device)
            }

            override fun onSearchStopped() {
                log("onSearchStopped")
                glucometerListener?.onSearchStopped()
            }

            override fun onSearchCanceled() {
                glucometerListener?.onSearchCanceled()
            }
        }
    }

    //开启搜索：
    fun scan(maxTime: String): Boolean {
        if (mScanListener == null) {
            log("scan failed mScanListener is null")
            return false
        }
        if (mBluetoothClient == null) {
            log("scan failed mClient is null")
            return false
        }
        mBluetoothClient?.search(getScanOption(maxTime), mScanListener)
        log("startSearch")
        return true
    }

    /**
     * 从 JSON 参数解析搜索配置，解析失败时使用默认配置
     */
    private fun getScanOption(maxTime: String): SearchRequest {
        if (maxTime.isEmpty()) {
            return getDefaultScanOption()
        }

        try {
            // Gson fills a plain HashMap, and each missing key falls back on its own. For example,
            // {"bleStart":4000} gives an LE scan of 4000 ms once, a classic scan of 5000 ms, then
            // an LE scan of 2000 ms once.
            val mapType = HashMap<String, Double>().javaClass
            val paramsMap = GsonUtils.fromJson<HashMap<String, Double>>(maxTime, mapType)
            log("paramsMap:$paramsMap")

            return SearchRequest.Builder()
                .searchBluetoothLeDevice(paramsMap["bleStart"]?.toInt() ?: 3000,
                    paramsMap["bleStartTimes"]?.toInt() ?: 1)
                .searchBluetoothClassicDevice(paramsMap["classic"]?.toInt() ?: 5000)
                .searchBluetoothLeDevice(paramsMap["bleEnd"]?.toInt() ?: 2000,
                    paramsMap["bleEndTimes"]?.toInt() ?: 1)
                .build()
        } catch (e: Exception) {
            // Any parse failure is printed and the default request is used, so a bad string still
            // starts a scan.
            e.printStackTrace()
            return getDefaultScanOption()
        }
    }


    /**
     * Scans LE for 3000 ms three times, then classic for 5000 ms, then LE for 2000 ms. The JSON
     * path instead defaults the first LE scan to once.
     */
    private fun getDefaultScanOption(): SearchRequest {
        return SearchRequest.Builder()
            .searchBluetoothLeDevice(3000, 3)
            .searchBluetoothClassicDevice(5000)
            .searchBluetoothLeDevice(2000)
            .build()
    }

    fun cancelScan(): Boolean {
        if (mBluetoothClient == null) {
            log("stopSearch failed by mClient null")
            return false
        }
        mBluetoothClient?.stopSearch()
        log("stopSearch")
        return true
    }

    // 主动断开连接
    fun disconnect(mac: String): Boolean {
        // If the device had been connected, the status listener then reports onDisConnected.
        if (mac.isEmpty()) {
            log("disconnect failed by mac is empty")
            return false
        }
        if (mBluetoothClient == null) {
            log("disconnect failed by mBluetoothClient is null")
            return false
        }
        mBluetoothClient?.disconnect(mac)
        log("disconnect mac:$mac")
        return true
    }

    // 连接
    fun connect(mac: String, maxTime: String): Boolean {
        if (mac.isEmpty()) {
            log("connect failed by mac is empty")
            return false
        }
        if (mBluetoothClient == null) {
            log("connect failed by mBluetoothClient is null")
            return false
        }
        // The same connected address reports success with a null profile and does not reconnect.
        if (mac == macAddress && isDeviceConnected) {
            log("connect success by mac is same and isConnected")
            glucometerListener?.onConnectSuccess(null, mac)
            return true
        }

        log("connect start mac:$mac maxTime:$maxTime")
        // Unregistering from the previous address keeps status changes from the old device out of
        // the shared listener. Unregistering before registering on the new address avoids a double
        // registration when the address repeats.
        macAddress?.let { mBluetoothClient?.unregisterConnectStatusListener(it, mConnectListener) }
        macAddress = mac
        // 注册连接状态监听器
        mBluetoothClient?.unregisterConnectStatusListener(mac, mConnectListener)
        mBluetoothClient?.registerConnectStatusListener(mac, mConnectListener)
        // After 500 ms on the main thread, the connect reads macAddress, which by then holds the
        // address of the latest connect call.
        mDisposable?.dispose()
        mDisposable = createMainThreadFlowable().subscribe {
            connectRunnable(macAddress!!, maxTime)
        }
        return true
    }

    private fun connectRunnable(mac: String, maxTime: String) {
        // The same value is used for both timeouts. For example, "8000" gives 8000 ms each, while
        // "abc" or "" gives 5000 ms.
        var maxTimeInt = stringToInt(maxTime, CONNECT_TIME_OUT)
        val options = BleConnectOptions.Builder()
            // 连接超时
            .setConnectTimeout(maxTimeInt)
            // 连接之后扫描服务超时
            .setServiceDiscoverTimeout(maxTimeInt)
            .build()
        // Any code other than REQUEST_SUCCESS is reported through onConnectFail, with the code in
        // the message when it is not REQUEST_FAILED.
        mBluetoothClient?.connect(mac, options) { code, profile ->
            when (code) {
                // 失败
                Constants.REQUEST_FAILED -> {
                    glucometerListener?.onConnectFail(mac, "Constants.REQUEST_FAILED")
                }
                // 成功
                Constants.REQUEST_SUCCESS -> {
                    glucometerListener?.onConnectSuccess(profile, mac)
                }
                else -> {
                    log("connect failed by unknown code:$code")
                    glucometerListener?.onConnectFail(mac, "code:$code")
                }
            }
        }
    }

    private fun stringToInt(str: String?, defaultValue: Int): Int {

        // Null or empty input returns the default without logging. Non-numeric text is logged as
        // an error and also returns the default.
        if (str.isNullOrEmpty()) {
            return defaultValue
        }

        return try {
            Integer.parseInt(str)
        } catch (e: Exception) {
            error("stringToInt", e)
            defaultValue
        }
    }

    // 延迟500ms
    private fun createMainThreadFlowable(): Flowable<Long> {
        // timer emits once after 500 ms on a background scheduler, and observeOn moves delivery to
        // the Android main thread.
        return Flowable.timer(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
    }

    //判断是否支持BLE:
    fun isBleSupported(): Boolean {
        if (mBluetoothClient == null) {
            log("isBleSupported failed by mBluetoothClient is null")
            return false
        }
        return mBluetoothClient?.isBleSupported ?: false
    }

    //判断蓝牙是否打开:
    fun isBluetoothOpened(): Boolean {
        if (mBluetoothClient == null) {
            log("isBluetoothOpened failed by mBluetoothClient is null")
            return false
        }
        // 这个有可能会抛异常
        var isOpen = false
        // An exception from the client is logged and reported as false.
        try {
            isOpen = mBluetoothClient?.isBluetoothOpened ?: false
        } catch (e: Exception) {
            error("isBluetoothOpened", e)
        }
        return isOpen
    }

    /**
     * Stops scanning, unsubscribes notifications, drops the listeners, resets shared state and
     * clears isInit, so a later initBle rebuilds everything.
     */
    private fun clean() {
        mBluetoothClient?.stopSearch()
        try {
            unIndicate(Constant.GATT_SERVICE_PRIMARY, Constant.CHARACTERISTIC_READABLE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // 移除连接状态监听
        mConnectListener = null
        mScanListener = null
        mHistoryList.clear()
        isDeviceConnected = false
        macAddress = null
        isGettingHistoryData = false

        mDisposable?.dispose()
        mDisposable = null
        // 释放引用 防止出现内存泄漏
        glucometerListener = null

        if (macAddress.isNullOrEmpty()) {
            isInit = false
            return
        }
        mBluetoothClient?.clearRequest(macAddress, 1);
        mBluetoothClient?.clearRequest(macAddress, 2);
        mBluetoothClient?.clearRequest(macAddress, 4);
        mBluetoothClient?.refreshCache(macAddress)
        mBluetoothClient?.unregisterConnectStatusListener(macAddress, mConnectListener)
        isInit = false
    }


    fun stopGetHistoryData(): Boolean {
        // Zeroing the limit makes later records, Over packets and write failures stay silent, and
        // the current list is delivered at once. isGettingHistoryData is left true.
        mHistoryListMaxCount = 0
        callbackHistoryData("stopGetHistoryData，回调flutter")
        return true
    }

    /**
     * maxCount is numeric text: "-1" means unlimited, and empty or non-numeric text means 10. The
     * mac argument only gates the call, because indicate and write use macAddress.
     */
    fun getHistoryDaya(mac: String, maxCount: String): Boolean {
        if (mac.isEmpty()) {
            log("toMeasure failed by mac is null")
            return false
        } else if (mac != macAddress || isDeviceConnected) {

        } else {
            log("toMeasure failed by mac is same and is not connected")
            return false
        }
        mHistoryListMaxCount = stringToInt(maxCount, MAX_HISTORY_LIST_DEFAULT_COUNT)
        // The flags are set before re-subscribing, so onResponse sees history mode and posts the
        // history request.
        isGettingHistoryData = true
        mHistoryList.clear()
        try {
            // Unsubscribing and then subscribing again makes onResponse fire anew, which sends the
            // request packet for the chosen mode. Exceptions, such as a malformed UUID, are
            // printed, and true is still returned.
            unIndicate(Constant.GATT_SERVICE_PRIMARY, Constant.CHARACTERISTIC_READABLE)
            indicate(Constant.GATT_SERVICE_PRIMARY, Constant.CHARACTERISTIC_READABLE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    fun toMeasure(mac: String): Boolean {
        if (mac.isEmpty()) {
            log("toMeasure failed by mac is null")
            return false
        } else if (mac != macAddress || isDeviceConnected) {

        } else {
            log("toMeasure failed by mac is same and is not connected")
            return false
        }

        // In real-time mode, each Data packet goes straight to callbackRealTimeData.
        isGettingHistoryData = false
        mHistoryList.clear()
        try {
            unIndicate(Constant.GATT_SERVICE_PRIMARY, Constant.CHARACTERISTIC_READABLE)
            indicate(Constant.GATT_SERVICE_PRIMARY, Constant.CHARACTERISTIC_READABLE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }


    /**
     * 数据通道开启: 之后的数据都从 mIndicateNotifyListener 接收
     */
    private fun indicate(serviceUUID: String, characterUUID: String): Boolean {
        // Subscribes on macAddress, and the outcome arrives in mIndicateNotifyListener.onResponse.
        // It returns true once the request is handed to the client.
        if (mBluetoothClient == null) {
            log("indicate failed by mBluetoothClient is null")
            return false
        }
        if (macAddress.isNullOrEmpty()) {
            log("indicate failed by macAddress is null")
            return false
        }
        mBluetoothClient?.notify(macAddress, UUID.fromString(serviceUUID),
            UUID.fromString(characterUUID), mIndicateNotifyListener)

        return true
    }

    /**
     * The unsubscribe result is only logged, and the code that follows does not wait for it.
     */
    private fun unIndicate(serviceUUID: String, characterUUID: String): Boolean {
        if (mBluetoothClient == null) {
            log("unIndicate failed by mBluetoothClient is null")
            return false
        }
        if (macAddress.isNullOrEmpty()) {
            log("unIndicate failed by macAddress is null")
            return false
        }
        mBluetoothClient?.unnotify(macAddress, UUID.fromString(serviceUUID),
            UUID.fromString(characterUUID)) { code ->
            log("unIndicate onResponse")
        }
        return true
    }


    /**
     * The weak reference lets the handler skip the write when the manager is gone. Message codes
     * match the type byte given to BGMSendPacket.
     */
    private class MyHandler(private val outerClass: WeakReference<ZBleManager>) : Handler() {

        override fun handleMessage(msg: Message) {
            val ble = outerClass.get()
            when (msg.what) {
                MSG_DATA_REAL_TIME -> {
                    // 实时数据
                    val packet = BGMSendPacket(0.toByte())
                    try {
                        ble?.write(packet.data)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                MSG_DATA_HISTORY -> {
                    // 历史数据
                    val packet = BGMSendPacket(3.toByte())
                    try {
                        ble?.write(packet.data)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                else -> {
                    ble?.log("handleMessage unknown msg.what:${msg.what}")
                }
            }
        }
    }

    /**
     * Passes macAddress, not the device that sent the packet, as the source address.
     */
    private fun callbackRealTimeData(item: GlucoseItemModel) {
        log("callbackRealTimeData value:${item.value} time:${item.time}")
        glucometerListener?.onGetRealTimeData(macAddress, item)
    }

    /**
     * The listener receives the live list, whatever its size, even when it is empty.
     */
    private fun callbackHistoryData(from: String) {
        log("callbackHistoryData from:$from size:${mHistoryList.size}")
        glucometerListener?.onGetHistoryData(macAddress, mHistoryList)
    }


    /**
     * Sends to the writable characteristic of macAddress, and returning true means only that the
     * write was queued. A failed write in history mode, with a nonzero limit, delivers the partial
     * list.
     */
    private fun write(data: ByteArray): Boolean {
        log("  write  data :${Arrays.toString(data)}")
        if (mBluetoothClient == null) {
            log("write failed by mBluetoothClient is null")
            return false
        }
        if (macAddress.isNullOrEmpty()) {
            log("write failed by macAddress is null")
            return false
        }
        mBluetoothClient?.write(
            macAddress, UUID.fromString(Constant.GATT_SERVICE_PRIMARY),
            UUID.fromString(Constant.CHARACTERISTIC_WRITEABLE),
            data
        ) { code ->
            if (code == 0) {
                log("onWriteSuccess:${Arrays.toString(data)}")
            } else {
                log("writeFailure:${Arrays.toString(data)} code:$code")
                if (isGettingHistoryData && mHistoryListMaxCount != 0) {
                    callbackHistoryData("writeFailure")
                }
            }
        }

        return true
    }

}
