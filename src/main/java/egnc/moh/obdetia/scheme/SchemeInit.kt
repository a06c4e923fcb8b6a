package egnc.moh.obdetia.scheme

import com.blankj.utilcode.util.ThreadUtils
import com.welvolor.mobile.scheme.EVYDScheme
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.WrapDispatcher
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.net.FlutterApiClient
import egnc.moh.base.utils.deeplink.DeepLinkCache
import egnc.moh.obdetia.channel.GlucometerBridge
import egnc.moh.obdetia.compose.DialogManager
import egnc.moh.obdetia.nativeLib.utils.SchemeOpenManager
import egnc.moh.obdetia.scheme.handler.HideToastV2Handler
import egnc.moh.obdetia.scheme.handler.ImCancelHandler
import egnc.moh.obdetia.scheme.handler.ImFileHandler
import egnc.moh.obdetia.scheme.handler.ImFullPathHandler
import egnc.moh.obdetia.scheme.handler.ImQueryHandler
import egnc.moh.obdetia.scheme.handler.ImTaskNumHandler
import egnc.moh.obdetia.scheme.handler.MultiPickerHandler
import egnc.moh.obdetia.scheme.handler.OnBoardingHandler
import egnc.moh.obdetia.scheme.handler.ParentVerification
import egnc.moh.obdetia.scheme.handler.PhotoHandler
import egnc.moh.obdetia.scheme.handler.PushRemindStartHandler
import egnc.moh.obdetia.scheme.handler.PushRemindStopHandler
import egnc.moh.obdetia.scheme.handler.ReAuthComplete
import egnc.moh.obdetia.scheme.handler.ResetPwdNoLoginHandler
import egnc.moh.obdetia.scheme.handler.ShowToastV2Handler
import egnc.moh.obdetia.scheme.handler.WebViewBackBtnHandler
import egnc.moh.obdetia.scheme.handler.WebViewLoadingHandler
import egnc.moh.obdetia.scheme.methods.RequestPermissionDialog
import egnc.moh.obdetia.scheme.web.WebTitleBarScheme
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.JvmStatic

object SchemeInit {

    /**
     * JvmStatic lets Java callers write SchemeInit.init() instead of going through
     * SchemeInit.INSTANCE.
     */
    @JvmStatic
    fun init() {
        Router.getProtocol()?.protocol = "evydbh"
        val scheme = Router.getProtocol()?.protocol

        Router.getInstance().register("$scheme://event/getCache", WrapDispatcher(GetCache()))

        // These calls register from their own code rather than through Router keys.
        // FlutterApiClient is built here just to call register, and LoginNative is reached through
        // its getInstance accessor.
        EventLog.register()

        FlutterApiClient().register()
        FlutterBridge.register()
        GlucometerBridge.register()
        LoginNative.getInstance().registerMethod()

        Router.getInstance().register("$scheme://event/saveCache", WrapDispatcher(SaveCache()))
        Router.getInstance().register(
            "$scheme://permission/requestDialog",
            WrapDispatcher(RequestPermissionDialog())
        )
        Router.getInstance()
            .register("$scheme://health/avg_month_step", WrapDispatcher(AvgMonthStep()))
        Router.getInstance().register("$scheme://page/sport_track", WrapDispatcher(SportTracker()))

        // Only the route key is set here. What counts as external and how it is opened is left to
        // OpenExternal.
        Router.getInstance().register("$scheme://open/external", WrapDispatcher(OpenExternal()))


        Router.getInstance()
            .register("$scheme://pushRemind/start", WrapDispatcher(PushRemindStartHandler()))
        Router.getInstance()
            .register("$scheme://pushRemind/stop", WrapDispatcher(PushRemindStopHandler()))

        // This key has no action segment after the group, unlike the other protocol keys.
        Router.getInstance().register("$scheme://cordova", WrapDispatcher(OpenCordova()))

        // one dispatcher instance serves both web schemes
        val urlDispatcher = WrapDispatcher(UrlScheme())
        Router.getInstance().register("https://", urlDispatcher)
        Router.getInstance().register("http://", urlDispatcher)
        // This is not a route. It puts an OpenWebView into a shared EvydEnvironment field, so any
        // code reading that field gets this instance.
        EvydEnvironment.openWebView = OpenWebView()

        // Unlike the Router keys around it, syncData and the two health permission keys below are
        // registered in the separate EVYDScheme registry.
        EVYDScheme.getInstance()
            .register("$scheme://push/syncData", WrapDispatcher(SyncDataScheme()))
        EVYDScheme.getInstance()
            .register(
                "$scheme://health/checkHealthPermission",
                WrapDispatcher(HealthCheckPermission())
            )
        EVYDScheme.getInstance()
            .register("$scheme://health/googleFit/enable", WrapDispatcher(HealthCheckGoogleFit()))

        Router.getInstance().register("$scheme://health/checkGMS", WrapDispatcher(HealthCheckGMS()))
        Router.getInstance()
            .register("$scheme://health/checkSystemLocation", WrapDispatcher(CheckSystemLocation()))
        Router.getInstance()
            .register("$scheme://health/goSystemPage", WrapDispatcher(HealthSystemLocationPage()))
        Router.getInstance()
            .register("$scheme://health/syncGlobalData", WrapDispatcher(HealthSyncGlobalData()))
        Router.getInstance().register("$scheme://app/startTime", WrapDispatcher(AppStartHandler()))
        Router.getInstance()
            .register(
                "$scheme://permission/requestLocation",
                WrapDispatcher(LocationPermissionRequest())
            )
        Router.getInstance()
            .register(
                "$scheme://permission/checkLocationPermission",
                WrapDispatcher(LocationPermissionCheck())
            )
        Router.getInstance().register(
            "$scheme://settings/isNotificationOn",
            WrapDispatcher(CheckNotificationStatus())
        )
        Router.getInstance()
            .register("$scheme://videoConsultation/incoming", WrapDispatcher(VideoConsultation()))

        // The health check, request and sync keys and the four health/connect keys each get their
        // own handler class.
        Router.getInstance().register("$scheme://health/check", WrapDispatcher(HealthCheck()))
        Router.getInstance().register("$scheme://health/request", WrapDispatcher(HealthRequest()))
        Router.getInstance().register("$scheme://health/sync", WrapDispatcher(HealthSync()))
        Router.getInstance().register("$scheme://health/syncHealthData", WrapDispatcher(SyncHealthData()))
        Router.getInstance().register("$scheme://health/connect/isInstall", WrapDispatcher(HealthConnectInstall()))
        Router.getInstance().register("$scheme://health/connect/hasPermission", WrapDispatcher(HealthConnectPermission()))
        Router.getInstance().register("$scheme://health/connect/open", WrapDispatcher(HealthConnectOpen()))
        Router.getInstance().register("$scheme://health/connect/open/permissionPage", WrapDispatcher(OpenHeathConnectPermissionPage()))

        Router.getInstance()
            .register("$scheme://page/sport", WrapDispatcher(DTXSport()))
        Router.getInstance()
            .register("$scheme://common/photo", WrapDispatcher(PhotoHandler()))
        // One handler class serves both loading keys, with the constructor flag true for show and
        // false for hide.
        Router.getInstance()
            .register("$scheme://common/showLoading", WrapDispatcher(WebViewLoadingHandler(true)))
        Router.getInstance()
            .register("$scheme://common/hideLoading", WrapDispatcher(WebViewLoadingHandler(false)))

        Router.getInstance()
            .register("$scheme://common/showToastV2", WrapDispatcher(ShowToastV2Handler()))
        Router.getInstance()
            .register("$scheme://common/hideToastV2", WrapDispatcher(HideToastV2Handler()))
        Router.getInstance()
            .register("$scheme://web/hideBackBtn", WrapDispatcher(WebViewBackBtnHandler()))
        Router.getInstance()
            .register("$scheme://common/multiPicker", WrapDispatcher(MultiPickerHandler()))
        // Each of the five im/ routes is bound to its own handler instance.
        Router.getInstance()
            .register("$scheme://im/addTask", WrapDispatcher(ImFileHandler()))
        Router.getInstance()
            .register("$scheme://im/cancelTask", WrapDispatcher(ImCancelHandler()))
        Router.getInstance()
            .register("$scheme://im/queryTask", WrapDispatcher(ImQueryHandler()))
        Router.getInstance()
            .register("$scheme://im/fullPath", WrapDispatcher(ImFullPathHandler()))
        Router.getInstance()
            .register("$scheme://im/taskNum", WrapDispatcher(ImTaskNumHandler()))
        Router.getInstance()
            .register(
                "$scheme://settings/systemPermission",
                WrapDispatcher(SystemPermission())
            )
        Router.getInstance().register("$scheme://web/titleBar", WrapDispatcher(WebTitleBarScheme()))

        // health/goSystemPage above and settings/goSystemPage here both map to
        // HealthSystemLocationPage, each through a separate instance.
        Router.getInstance()
            .register("$scheme://settings/goSystemPage", WrapDispatcher(HealthSystemLocationPage()))

        Router.getInstance()
            .register("$scheme://page/routines_sport_track", WrapDispatcher(HealthTrackPage()))

        // on boarding
        Router.getInstance().register(
            "$scheme://account/onBoardingFinished",
            WrapDispatcher(OnBoardingHandler())
        )
        // Native events are registered by bare name, not by URI. The lambda hands both the params
        // and the MethodChannel.Result to DialogManager, so the reply goes back through that
        // result object.
        EVYDScheme.getInstance()
            .registerNativeEvent("showDialog") { params, result: MethodChannel.Result ->
                DialogManager.instance.showNativeDialog(
                    params,
                    result
                )
            }
        // This works like showDialog but routes to DialogManager.canShowDialog, which gets the
        // same params and result.
        EVYDScheme.getInstance()
            .registerNativeEvent("canShowDialog") { params, result: MethodChannel.Result ->
                DialogManager.instance.canShowDialog(
                    params,
                    result
                )
            }
        // Although the key is goCertify/result, it is handled by ResetPwdNoLoginHandler.
        Router.getInstance()
            .register("$scheme://goCertify/result", WrapDispatcher(ResetPwdNoLoginHandler()))
        // homePageDialogShowFinished
        EVYDScheme.getInstance()
            .registerNativeEvent("homePageDialogShowFinished") { params, result: MethodChannel.Result ->
                DeepLinkCache.getInstance().homePageDialogShowFinished = true
                // The finished flag is set at once, but both deep-link handlers run only after a
                // 500 ms delay on the UI thread, with SchemeOpenManager first and DeepLinkCache
                // second.
                ThreadUtils.runOnUiThreadDelayed({
                    SchemeOpenManager.getInstance().handleDeepLink()
                    DeepLinkCache.getInstance().handleDeepLink()
                }, 500)
            }

        // re auth
        Router.getInstance()
            .register("$scheme://auth/reAuthComplete", WrapDispatcher(ReAuthComplete()))
        // parent Verification
        Router.getInstance()
            .register("$scheme://auth/parentVerification", WrapDispatcher(ParentVerification()))
    }
}
