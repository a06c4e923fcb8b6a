/*
 * Wraps the NetEase captcha SDK in a lazily created singleton that runs one verification at a time
 * and reports the result through a callback. validate tears down any earlier setup and calls back
 * ("", false) at once when the remote switch is off. Otherwise it initializes the SDK for the
 * current language and environment, registers one observer on YiDunObservable and starts
 * captcha.validate(). The SDK listener feeds that observable: a non-empty token is pushed on
 * success, and user, undefined or after-error closes push an empty notification 500 ms later,
 * which onCaptchaShow cancels. Outcomes are also logged through LogReportUtils.
 */
package egnc.moh.obdetia.login

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.welvolor.log.EvydLog
import com.netease.nis.captcha.Captcha
import com.netease.nis.captcha.CaptchaConfiguration
import com.netease.nis.captcha.CaptchaListener
import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.config.EvydEnvWrapper
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.MultiLanguageUtils
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.utils.eventlog.manager.RouterHelper
import java.util.Observer

class YiDun private constructor() {
    /**
     * Tracks whether captcha.init has run since the last destory; validate uses it to decide
     * whether to reset and re-initialize.
     */
    private var init: Boolean = false
    private val TAG = "Captcha"
    val captcha: Captcha = Captcha.getInstance()
    val observable = YiDunObservable()

    companion object {

        private val captchaId = "YOUR_CAPTCHA_ID"
        private val captchaIdPreview = "YOUR_PREVIEW_CAPTCHA_ID"
        @JvmStatic
        @get:JvmName("instance")
        val instance: YiDun by lazy { YiDun() }
        @JvmStatic fun getInstance() = instance
    }

    /**
     * Main-looper handler that holds the delayed close notifications; onCaptchaShow clears all of
     * its pending messages.
     */
    private val handler = Handler(Looper.getMainLooper())

    private fun getCaptchaIdByEnv(): String {
        val env = EvydEnvironment.getCurrentEnvironment()
        // Only the Preview environment uses the preview id; every other environment uses
        // captchaId.
        if (env == EvydEnvironment.Environments.Preview) {
            return captchaIdPreview
        }
        return captchaId
    }

    fun validate(context: Context, callback: (String?, Boolean) -> Unit) {
        // The earlier setup is destroyed first, so each call picks up the current language and
        // environment again.
        if (init) {
            destory()
        }

        val open = GlobalConfigManager.yiDunSwitch()
        Log.i(TAG, "${GlobalConfigManager.keyYiDun} = $open")
        if (!open) {
            //关闭了，直接回调结果
            callback("", false)
            return
        }

        if (!init) {
            init(context)
        }

        // Declared before it is assigned so that the lambda can remove itself through the captured
        // variable.
        var observer: Observer? = null
        // Clearing the list first means only the observer below receives the next notification.
        observable.deleteObservers()

        observer = Observer { _, arg ->
            EvydLog.d2File(TAG, "收到回调---> $arg $init")
            callback(arg?.toString(), true)
            // A close notification carries a null arg, so the callback gets (null, true) and the
            // observer stays registered; a non-empty token also removes it.
            if ((arg?.toString()?.length ?: 0) > 0) {
                observer?.run { observable.deleteObserver(this) }
            }
        }
        observable.addObserver(observer)

        captcha.validate()
    }

    private fun init(context: Context) {
        init = true
        var type = CaptchaConfiguration.LangType.LANG_EN

        val currentLanguage = MultiLanguageUtils.getCurrentLanguage(context)

        // Only Malay switches the captcha to LANG_MS; every other language uses English.
        if (currentLanguage === MultiLanguageUtils.TypeLanguage.MALAYU) {
            type = CaptchaConfiguration.LangType.LANG_MS
        }
        val config = CaptchaConfiguration.Builder()
            .languageType(type)
            .backgroundDimAmount(0.5f) //背景阴影的透明度
            .timeout(5000L)
            .size("small")
            .debug(!EvydEnvWrapper.isProd())
            .captchaId(getCaptchaIdByEnv())
            .touchOutsideDisappear(false)
            .listener(object : CaptchaListener {
                // Set by onError and consumed by the next TIP_CLOSE, so a loading close that
                // follows an error is reported like a user close; it belongs to this listener and
                // resets with each init.
                var hasError = false
                override fun onClose(closeType: Captcha.CloseType?) {
                    if (closeType === Captcha.CloseType.USER_CLOSE) {
                        EvydLog.d2File(TAG, "用户关闭验证码")
                        notifyDelayClose()
                    } else if (closeType === Captcha.CloseType.VERIFY_SUCCESS_CLOSE) {
                        EvydLog.d2File(TAG, "校验通过，流程自动关闭")
                    } else if (closeType === Captcha.CloseType.TIP_CLOSE) {
                        EvydLog.d2File(TAG, "loading关闭显示验证码弹窗")
                        if (hasError) {
                            notifyDelayClose()
                            hasError = false
                        }
                    } else if (closeType === Captcha.CloseType.UNDEFINE_CLOSE) {
                        notifyDelayClose()
                    }
                    EvydLog.d2File(TAG, "关闭弹窗$closeType")
                }

                override fun onError(code: Int, msg: String?) {
                    logReport(msg, code)
                    hasError = true
                    EvydLog.d2File(TAG, "验证出错，错误码:$code 错误信息:$msg")
                }

                override fun onValidate(result: String?, validate: String?, msg: String?) {
                    // Only a non-empty token counts as success (code 0) and is pushed to
                    // observers; an empty one is logged with code -1 and no observer is notified.
                    if ((validate?.length ?: 0) > 0) {
                        logReport(msg, 0)
                        observable.notifyObservers(validate)
                    } else {
                        logReport(msg, -1)
                    }
                    EvydLog.d2File(TAG, "验证成功: 校验码" + validate + " 错误信息:" + msg)
                }

                override fun onCaptchaShow() {
                    EvydLog.d2File(TAG, "onCaptchaShow------->")
                    // Once the captcha is visible, any pending delayed close is cancelled so it
                    // cannot end this attempt.
                    handler.removeCallbacksAndMessages(null)
                }
            })
            .build(context)
        captcha.init(config)
    }

    private fun notifyDelayClose(delay: Long = 500L) {
        handler.postDelayed({
            observable.notifyObservers()
        }, 500L)
    }

    fun destory() {
        observable.deleteObservers()
        // Observers are dropped as well, so a callback still waiting never fires after a destroy.
        captcha.destroy()
        init = false
    }

    fun logReport(msg: String?, code: Int?) {
        // Only code 0 is logged as onSuccess; any other code, including null, is logged as
        // onError.
        val type = if (code == 0) {
            "onSuccess"
        }else {
            "onError"
        }
        var paramMap = mutableMapOf("pageid" to "native-component", "domid" to "YiDun")
        LogReportUtils.getInstance().addDefaultLog(type, paramMap, mutableMapOf("msg" to msg, "code" to code), RouterHelper.getInstance().pageParams as Map<String, Any?>)
    }
}
