/*
 * Builds one fixed table from Flutter method names to native handler functions, then registers
 * each pair with EVYDScheme so that a call arriving under a name reaches the matching function.
 * Handlers are top-level functions, HealthMethods members, dialog handlers, and members bound to
 * the LoginNative or FlutterSchemeStatus instances. Each handler receives the call's argument map
 * and a MethodChannel.Result to reply through. The companion creates the bridge lazily and only
 * once, and register is the entry point that runs the registration loop.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.mobile.scheme.EVYDScheme
import egnc.moh.obdetia.scheme.dialogHandler.DialogHandler
import egnc.moh.obdetia.scheme.dialogHandler.ShowScanNoHandlerDialogMethod
import egnc.moh.obdetia.scheme.methods.FlutterSchemeStatus
import egnc.moh.obdetia.scheme.methods.getLanguage
import egnc.moh.obdetia.scheme.methods.logToFile
import egnc.moh.obdetia.scheme.methods.updateUrlConfig
import egnc.moh.obdetia.scheme.methods.password_policy
import egnc.moh.obdetia.scheme.methods.go_complete_info
import egnc.moh.obdetia.scheme.methods.getDeviceInfo
import egnc.moh.obdetia.scheme.methods.page_auth
import egnc.moh.obdetia.scheme.methods.getAppToken
import egnc.moh.obdetia.scheme.methods.getUserInfo
import egnc.moh.obdetia.scheme.methods.getCommonHeader
import egnc.moh.obdetia.scheme.methods.isNotificationOn
import egnc.moh.obdetia.scheme.methods.requestNotification
import egnc.moh.obdetia.scheme.methods.showPermissionDialog
import io.flutter.plugin.common.MethodChannel
import unnamed.videoConsultation

/*
 * 注册 Flutter bridge 方法。
 */
class FlutterBridge private constructor() {

    /**
     * Each key is registered as an event name exactly as written, so a caller must use the same
     * spelling, dots and case included, for example "log.to.file" or "ShowPermissionDialog". With
     * mapOf, a repeated key keeps only its last entry. References such as
     * LoginNative.instance::login capture that instance when this map is built, which happens when
     * FlutterBridge is constructed.
     */
    private val methods: Map<String, (Map<String, Any>, MethodChannel.Result) -> Unit> = mapOf(
        "getLanguage" to ::getLanguage,
        "showIncentiveDialog" to DialogHandler::handle,
        "showScanNoHandlerDialog" to ShowScanNoHandlerDialogMethod::handle,
        "checkHealthPermission" to HealthMethods::checkHealthPermission,
        "checkHealthPermission4Pop" to HealthMethods::checkHealthPermission4Pop,
        "checkActivityPermission" to HealthMethods::checkActivityPermission,
        "requestActivityPermission" to HealthMethods::requestActivityPermission,
        "syncHealthDataByHome" to HealthMethods::syncHealthDataByHome,
        "requestHealthPermission" to HealthMethods::requestHealthPermission,
        "checkHealthConnect" to HealthMethods::checkHealthConnect,
        "updateHealthConnect" to HealthMethods::updateHealthConnect,
        "requestHealthConnectPermissions" to HealthMethods::requestHealthConnectPermissions,
        "checkHealthConnectPermissions" to HealthMethods::checkHealthConnectPermissions,
        "log.to.file" to ::logToFile,
        "updateUrlConfig" to ::updateUrlConfig,
        "password_policy" to ::password_policy,
        "go_complete_info" to ::go_complete_info,
        "getDeviceInfo" to ::getDeviceInfo,
        "page_auth" to ::page_auth,
        "get.app.token" to ::getAppToken,
        "get.user.info" to ::getUserInfo,
        "api.commonHeader" to ::getCommonHeader,
        "isNotificationOn" to ::isNotificationOn,
        "requestNotification" to ::requestNotification,
        "isLogin" to LoginNative.instance::isLogin,
        "getCurrentUser" to LoginNative.instance::getCurrentUser,
        "openTermOfUse" to LoginNative.instance::openTermOfUse,
        "openPrivacyClause" to LoginNative.instance::openPrivacyClause,
        "validateYiDun" to LoginNative.instance::validateYiDun,
        "login" to LoginNative.instance::login,
        "authenticate" to LoginNative.instance::authenticate,
        "isBiometricEnable" to LoginNative.instance::isBiometricEnable,
        "hasBiometricChange" to LoginNative.instance::hasBiometricChange,
        "clearAllBiometricStatus" to LoginNative.instance::clearAllBiometricStatus,
        "getRecordUserList" to LoginNative.instance::getRecordUserList,
        "saveLanguage" to LoginNative.instance::saveLanguage,
        "saveLocalAuthStatus" to LoginNative.instance::saveLocalAuthStatus,
        "getLocalAuthStatus" to LoginNative.instance::getLocalAuthStatus,
        "updateLoginMethod" to LoginNative.instance::updateLoginMethod,
        "saveLoginInfo" to LoginNative.instance::saveLoginInfo,
        "goCertify" to LoginNative.instance::goCertify,
        "encryption" to LoginNative.instance::encryption,
        "showToast" to LoginNative.instance::showToast,
        "isFirstSetup" to LoginNative.instance::isFirstSetup,
        "schemeInitFinished" to FlutterSchemeStatus.instance::initFinish,
        "openHome" to LoginNative.instance::openHome,
        "isFlutterTop" to LoginNative.instance::isFlutterTop,
        "memberForgetPwdResult" to LoginNative.instance::memberForgetPwdResult,
        "videoConsultation" to ::videoConsultation,
        "ShowPermissionDialog" to ::showPermissionDialog,
        "getCurrentSteps" to HealthMethods::getCurrentSteps,
        "autoTrackReport" to HealthMethods::autoTrackReport,
        "showForcedUpdatePage" to LoginNative.instance::openUpgradePage,
        "uploadLogFiles" to ::logRecovery,
        "uploadLogFilesDebugFlag" to ::logRecoveryDebugFlag,
        "shouldShowHCPermissionTipNative" to HealthMethods::shouldShowHCPermissionTipNative,
    )

    /**
     * Walks the table in insertion order and registers one native event per key. The registered
     * lambda only forwards the arguments and the result, so each handler must send its own reply.
     * Calling this again repeats every registration on the same instance.
     */
    fun registerInit() {
        methods.forEach { (method, handler) ->
            EVYDScheme.instance.registerNativeEvent(method) { arguments, result -> handler(arguments, result) }
        }
        registerScheme()
    }

    private fun registerScheme() {
    }

    companion object {

        /**
         * The lazy delegate is synchronized by default, so the bridge and its handler table are
         * built only once, on the first read.
         */
        @JvmStatic
        val instance by lazy { FlutterBridge() }

        /**
         * Always goes through the shared instance; each call runs the full registration loop
         * again.
         */
        @JvmStatic
        fun register() {
            instance.registerInit()
        }
    }
}
