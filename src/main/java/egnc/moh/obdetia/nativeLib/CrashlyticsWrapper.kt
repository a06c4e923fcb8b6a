/*
 * Gives Firebase Crashlytics reports device, environment, network and account context. init turns
 * collection on and sets these custom keys once. It then keeps the network keys and login history
 * current through a network listener and an AccountManager login-state listener, and starts
 * CrashlyticsReportDispatcher. The other methods pass a user id, log lines and handled exceptions
 * straight to Crashlytics.
 */
package egnc.moh.obdetia.nativeLib

import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.NetworkUtils
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.OnLoginStateChangeListener
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.CommonUtils
import egnc.moh.obdetia.nativeLib.log.CrashlyticsReportDispatcher

internal object CrashlyticsWrapper : OnLoginStateChangeListener {
    fun init() {
        Firebase.crashlytics.setCrashlyticsCollectionEnabled(true)
        Firebase.crashlytics.setCustomKey("device-details", CommonUtils.deviceDetails())
        Firebase.crashlytics.setCustomKey("device-id", DeviceUtils.getUniqueDeviceId())
        Firebase.crashlytics.setCustomKey("Environment", EvydEnvironment.getCurrentEnvironment().name)
        // The IP and network-type lookups have their own try block, so an exception there does not
        // stop the account key and listeners below from being registered.
        try {
            Firebase.crashlytics.setCustomKey("device-ip", NetworkUtils.getIPAddress(true))
            Firebase.crashlytics.setCustomKey("net-work-type", NetworkUtils.getNetworkType().name)
        } catch (ex: Exception) {
            ex.stackTrace
        }

        // A user already logged in at startup is stored as JSON under a key that carries the
        // current milliseconds, so later login records get separate keys.
        if (AccountManager.getInstance().isLogin) {
            AccountManager.getInstance().currentUser?.let {
                Firebase.crashlytics.setCustomKey(
                    "login-${System.currentTimeMillis()}",
                    GsonUtils.toJson(it)
                )
            }
        }

        // On each reconnect the network type and IP are refreshed; a disconnect leaves the last
        // values in place.
        NetworkUtils.registerNetworkStatusChangedListener(object : NetworkUtils.OnNetworkStatusChangedListener {
            override fun onDisconnected() {

            }

            override fun onConnected(networkType: NetworkUtils.NetworkType) {
                Firebase.crashlytics.setCustomKey("net-work-type", networkType.name)
                try {
                    Firebase.crashlytics.setCustomKey("device-ip", NetworkUtils.getIPAddress(true))
                } catch (ex: Exception) {
                    ex.stackTrace
                }
            }
        })

        AccountManager.getInstance().addOnLoginStateChangeListener(this)
        CrashlyticsReportDispatcher.init()

    }

    /**
     * Only the SUCCESS and LOGOUT statuses are recorded, each under its own timestamped key; a
     * null user or any other status leaves Crashlytics unchanged.
     */
    override fun onLoginStateChange(login: Model.UserData?) {
        login?.let {
            if (login.loginStatus == "SUCCESS") {
                Firebase.crashlytics.setCustomKey(
                    "login-${System.currentTimeMillis()}",
                    GsonUtils.toJson(login)
                )
            }
            if (login.loginStatus == "LOGOUT") {
                Firebase.crashlytics.setCustomKey(
                    "logout-${System.currentTimeMillis()}",
                    GsonUtils.toJson(login)
                )
            }

        }
    }

    fun setUserId(userId: String) {
        Firebase.crashlytics.setUserId(userId)
    }

    fun log(message: String) {
        Firebase.crashlytics.log(message)
    }

    fun recordException(throwable: Throwable) {
        Firebase.crashlytics.recordException(throwable)
    }
}
