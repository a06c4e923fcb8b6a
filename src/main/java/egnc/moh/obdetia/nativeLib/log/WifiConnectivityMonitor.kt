/*
 * Tracks whether the active network is Wi-Fi and tells registered listeners when that answer
 * flips. Construction records the current state as a baseline and registers a callback for Wi-Fi
 * networks with internet capability. Each callback re-queries the active network rather than using
 * the network it was given, and listeners hear only about changes from the stored state, never the
 * initial one. The static isWifiConnected(context) works without an instance. unInit unregisters
 * the callback.
 */
package egnc.moh.obdetia.nativeLib.log

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.welvolor.log.EvydLog
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 监听 Wi-Fi 连接状态的变化
 *
 * 使用方法：
 *  * 监听Wi-Fi连接状态变化
 *    val wifiMonitor = WifiConnectivityMonitor(context)
 *    wifiMonitor.addWifiConnectivityListener(this)
 */
class WifiConnectivityMonitor(private val context: Context) {
    companion object {
        private const val LOG_TAG: String = "WifiConnectivityMonitor"

        /**
         * The safe cast yields null instead of throwing when the service is missing or has another
         * type.
         */
        private fun makeConnectivityManager(context: Context): ConnectivityManager? {
            return context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        }

        /**
         * 检查当前是否连接到Wi-Fi网络
         * @return true 如果连接到Wi-Fi，否则 false
         */
        fun isWifiConnected(context: Context): Boolean {
            val connectivityManager = makeConnectivityManager(context)
            return connectivityManager?.let { isWifiConnected(it) } ?: false
        }

        /**
         * 检查当前是否连接到Wi-Fi网络
         * @return true 如果连接到Wi-Fi，否则 false
         */
        private fun isWifiConnected(connectivityManager: ConnectivityManager?): Boolean {
            // Only the active network counts, so this returns false while Wi-Fi is associated but
            // another transport is active.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Android 6.0 (Marshmallow) 及以上
                val network = connectivityManager?.activeNetwork
                if (network == null) {
                    EvydLog.d2File(LOG_TAG, "No active network connection (API 23+).")
                    return false
                }
                // Calling without ?. compiles because network is non-null only if
                // connectivityManager was non-null, which smart-casts it.
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                val isWifi = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
                if (isWifi) {
                    EvydLog.d2File(LOG_TAG, "Current active network is Wi-Fi (API 23+).")
                } else {
                    EvydLog.d2File(LOG_TAG, "Current active network is NOT Wi-Fi (API 23+) (or no network).")
                }
                isWifi
            } else {
                // 低于 Android 6.0
                val activeNetworkInfo = connectivityManager?.activeNetworkInfo
                // Null network info or a connected non-Wi-Fi network both give false.
                @Suppress("DEPRECATION") val isWifi = activeNetworkInfo?.isConnected == true && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI
                if (isWifi) {
                    EvydLog.d2File(LOG_TAG, "Current active network is Wi-Fi (API < 23).")
                } else {
                    EvydLog.d2File(LOG_TAG, "Current active network is NOT Wi-Fi (API < 23) (or no network).")
                }
                isWifi
            }
        }
    }

    /**
     * Resolved once. If it is null, no callback is registered and checkWifiAndNotify returns
     * without notifying.
     */
    private var connectivityManager: ConnectivityManager? = makeConnectivityManager(context)
    /**
     * Property initializers run in declaration order, so connectivityManager must stay above this
     * line.
     */
    private var previousWifiState: Boolean = isWifiConnected(connectivityManager)

    /**
     * Callbacks fire only for networks matching this request, for example onLost when such a Wi-Fi
     * network drops.
     */
    private val networkRequest = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            checkWifiAndNotify("onAvailable")
        }

        override fun onLost(network: Network) {
            checkWifiAndNotify("onLost")
        }

        // This can fire repeatedly without a real Wi-Fi change; the comparison with
        // previousWifiState turns those calls into log lines only.
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            checkWifiAndNotify("onCapabilitiesChanged")
        }

        override fun onUnavailable() {
            // 这个回调表示请求的网络不可用，注意与onLost的区别。
            EvydLog.d2File(LOG_TAG, "Wi-Fi Network is unavailable (onUnavailable)")
        }
    }

    private val listeners: MutableList<WifiConnectivityListener> = CopyOnWriteArrayList<WifiConnectivityListener>()

    /**
     * Runs after all property initializers, including listeners. That matters because onAvailable
     * may fire right after registration and notifyListeners reads the list.
     */
    init {
        connectivityManager?.registerNetworkCallback(networkRequest, networkCallback)
    }

    /**
     * Call once per instance: the platform throws IllegalArgumentException when unregistering a
     * callback that is not registered.
     */
    fun unInit() {
        EvydLog.d2File(LOG_TAG, "unInit，执行unregisterNetworkCallback")
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

    private fun checkWifiAndNotify(actionSource: String) {
        // Example: with previousWifiState false, onAvailable finds Wi-Fi active, stores true and
        // calls onWifiConnected. A following onCapabilitiesChanged that still sees true only logs.
        val currentWifiState = connectivityManager?.let { isWifiConnected(it) } ?: return
        if (currentWifiState != previousWifiState) {
            EvydLog.d2File(LOG_TAG, "[$actionSource] Wifi连接状态与之前不一致: 当前连接状态为$currentWifiState，通知各监听者")
            previousWifiState = currentWifiState
            notifyListeners(currentWifiState)
        } else {
            EvydLog.d2File(LOG_TAG, "[$actionSource] Wifi连接状态与之前一致: 当前连接状态为$currentWifiState，无需通知各监听者")
        }
    }

    interface WifiConnectivityListener {
        fun onWifiConnected()
        fun onWifiDisconnected()
    }

    fun addWifiConnectivityListener(listener: WifiConnectivityListener) {
        // contains uses equals, so a listener equal to one already held is rejected. The hash code
        // is logged only to tell listeners apart.
        if (!listeners.contains(listener)) {
            EvydLog.d2File(LOG_TAG, "增加一个新的WifiConnectivityListener-->${listener.hashCode()}")
            listeners.add(listener)
        } else {
            EvydLog.d2File(LOG_TAG, "已经有这个WifiConnectivityListener了-->${listener.hashCode()}")
        }
    }

    fun removeWifiConnectivityListener(listener: WifiConnectivityListener) {
        if (listeners.contains(listener)) {
            EvydLog.d2File(LOG_TAG, "移除一个WifiConnectivityListener-->${listener.hashCode()}")
            listeners.remove(listener)
        } else {
            EvydLog.d2File(LOG_TAG, "没有这个WifiConnectivityListener-->${listener.hashCode()}")
        }
    }

    private fun notifyListeners(isConnected: Boolean) {
        EvydLog.d2File(LOG_TAG, "通知所有监听者Wi-Fi连接状态变化: $isConnected，当前监听者个数: ${listeners.size}")
        // CopyOnWriteArrayList iterates a snapshot, so a listener removing itself here does not
        // disturb the loop; the removal applies from the next notification.
        for (listener in listeners) {
            if (isConnected) {
                listener.onWifiConnected()
            } else {
                listener.onWifiDisconnected()
            }
        }
    }
}
