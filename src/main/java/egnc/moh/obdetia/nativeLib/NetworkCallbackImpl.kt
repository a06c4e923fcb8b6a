/*
 * Reacts to losing the network by logging it, showing a long toast and sending a
 * CommunicationBreak event to the Flutter side.
 */
package egnc.moh.obdetia.nativeLib

import android.net.ConnectivityManager
import android.net.Network

import com.blankj.utilcode.util.ThreadUtils
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import com.welvolor.toast.EvydToast

class NetworkCallbackImpl : ConnectivityManager.NetworkCallback() {
    override fun onLost(network: Network) {
        super.onLost(network)
        EvydLog.d2File("NetworkCallbackImpl onLost")
        //网络断开
        EvydToast.showLong(R.string.no_network_connection)
        // The Flutter event is posted to the main thread because connectivity callbacks do not
        // arrive on it.
        ThreadUtils.runOnUiThread {
            EVYDScheme.getInstance().callFlutterEvent("CommunicationBreak", emptyMap(), null)
        }
    }
}
