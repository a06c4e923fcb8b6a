/*
 * Starts config, resource and country loading when the splash screen opens, and moves on once the
 * Flutter side reports ready. syncData sends message 1 to the activity's handler, either at once
 * or later through the shared FlutterSchemeStatus callback. goHome then opens login or home no
 * sooner than 500 ms after this object was built. The callback is cleared on destroy and in
 * goHome.
 */
package egnc.moh.obdetia.nativeLib

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.welvolor.mobile.scheme.EVYDScheme

import egnc.moh.base.account.AccountManager
import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.compone.CountryLoader
import egnc.moh.obdetia.scheme.methods.FlutterSchemeStatus

import io.flutter.plugin.common.MethodChannel

class SplashHotSync {
    /**
     * Set when the object is built; goHome measures the minimum splash time from here.
     */
    private val startTime = System.currentTimeMillis()

    fun syncData(activity: SplashActivity) {
        // syncConfig is sent only on a hot launch, and its result is ignored.
        if (App.getApp().isHotLaunch) {
            EVYDScheme.getInstance().callFlutterEvent("syncConfig", HashMap(), syncConfigResult)
        }

        GlobalConfigManager.instance.loadGlobalConfig()
        ResourceManager.fetchConfig({ }, !AccountManager.getInstance().isLogin)
        CountryLoader.initCountryList(activity as LifecycleOwner) {
        }
        ResourceManager.fetchConfigParams({ }, !AccountManager.getInstance().isLogin)

        FlutterSchemeStatus.getInstance().callBack = {
            activity.handler.sendEmptyMessage(1)
        }
        (activity as LifecycleOwner).lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                FlutterSchemeStatus.getInstance().callBack = null
            }
        })

        // Covers Flutter having finished init before the callback was set.
        if (FlutterSchemeStatus.getInstance().init) {
            activity.handler.sendEmptyMessage(1)
        }
    }
    fun goHome(activity: SplashActivity) {
        var timeCount = System.currentTimeMillis() - startTime
        // A clock moved backwards is clamped to zero elapsed time.
        if (timeCount < 0) {
            timeCount = 0
        }
        // For example, 120 ms elapsed gives a 380 ms delay, and 700 ms gives 0.
        val duringTime =
            if (timeCount < 500) {
                500 - timeCount
            } else {
                0L
            }

        FlutterSchemeStatus.getInstance().callBack = null
        activity.handler.postDelayed({
            activity.loginOr2Home(false)
        },duringTime)
    }
    private val syncConfigResult = object : MethodChannel.Result {
        override fun success(result: Any?) {
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        }

        override fun notImplemented() {
        }
    }
}
